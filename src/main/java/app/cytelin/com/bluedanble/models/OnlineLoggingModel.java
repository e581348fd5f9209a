/*
 * Holds the state of online recording: the working device, whether recording is running, and
 * whether the recording should be saved when it stops. The device queries return null or false
 * while no device is set, so callers need no null check.
 */
package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

public class OnlineLoggingModel
{
    private static final String TAG = OnlineLoggingModel.class.getSimpleName();

    private GUIBLEDevice workingDevice;
    private boolean onlineRecordingRunning; //true wenn gerade messungen durchgeführt werden
    private boolean shallSaveRecordingOnStop; //true wenn Speicherung beim Stoppen der Onlineaufzeichnung durchgeführt werden soll


    public void setWorkingDevice(GUIBLEDevice workingDevice)
    {
        this.workingDevice = workingDevice;
    }

    public GUIBLEDevice getWorkingDevice()
    {
        return workingDevice;
    }


    /**
     * Returns null when no working device is set.
     */
    public String getMacAddressWorkingDevice()
    {
        return workingDevice != null ? workingDevice.getMacAddress() : null;
    }


    /**
     * Returns false without a device, otherwise the device's own connection-state answer.
     */
    public boolean IsWorkingDeviceInConnectionRelatedState()
    {
        if(getWorkingDevice() != null)
        {
            return getWorkingDevice().isInConnectionRelatedState();
        }
        else
        {
            return false;
        }
    }


    public boolean isOnlineRecordingRunning()
    {
        return onlineRecordingRunning;
    }


    public void setOnlineRecordingRunning(boolean onlineRecordingRunning)
    {
        this.onlineRecordingRunning = onlineRecordingRunning;
    }


    public boolean shallSaveRecordingOnStop()
    {
        return shallSaveRecordingOnStop;
    }

    public void setShallSaveRecordingOnStop(boolean shallSaveRecordingOnStop)
    {
        this.shallSaveRecordingOnStop = shallSaveRecordingOnStop;
    }
}
