/*
 * Keeps the in-memory list of Bluetooth devices that the screens show, along with a few pieces of
 * UI state: the device picked for connecting, the device whose alias is being edited, and a
 * scanning flag. Any change to a device's entry (adding it, changing its working state or alias)
 * posts an EventDeviceListChanged on the application bus so that views can redraw. Devices are
 * looked up by a string key through the list's findDevice. When that lookup finds nothing, the
 * change is skipped and no event is posted.
 */
package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDeviceInfoList;
import app.cytelin.com.bluedanble.events.EventDeviceListChanged;

import org.joda.time.DateTime;

/**
 * The scanning flag and the alias-edit target are plain holders; setting them posts no event.
 */
public class BLEDeviceListModel {
    private static final String TAG = BLEDeviceListModel.class.getSimpleName();
    private GUIBLEDeviceInfoList guiIBLEDeviceInfoList;
    private BLEDeviceInfoHolder deviceWhichWeWantToConnectTo;
    private BLEDeviceInfoHolder deviceToChangeAliasName;
    private String deviceStateConnected;
    private boolean serviceIsScanning;

    public BLEDeviceListModel(){
        this.guiIBLEDeviceInfoList = new GUIBLEDeviceInfoList();
        serviceIsScanning = false;
    }

    public GUIBLEDeviceInfoList getBLEDeviceInfos() {
        return guiIBLEDeviceInfoList;
    }

    /**
     * Posts the change event on every call, whatever include does with a duplicate entry.
     */
    public void includeBLEDeviceInfo(BLEDeviceInfoHolder device) {
        guiIBLEDeviceInfoList.include(device);
        BlueDANBLEApplication.getBus().post(new EventDeviceListChanged());
    }

    public BLEDeviceInfoHolder getBLEDeviceInfo(int position) {
        return guiIBLEDeviceInfoList.getBLEDeviceInfo(position);
    }

    /**
     * Empties the list in place, so a view that holds the list from getBLEDeviceInfos keeps
     * working with it.
     */
    public void deleteAllBLEDeviceInfos() {
        this.guiIBLEDeviceInfoList.getAll().clear();
        // Drops the connect target too, because the entry it pointed to is no longer in the list.
        deviceWhichWeWantToConnectTo = null;
    }


    /**
     * Marks the device as CONNECTING, stamps the start time and remembers it as the connect
     * target, all before the event is posted so listeners see the full state.
     */
    public void setDeviceStateConnecting(String bleDeviceName) {
        if (guiIBLEDeviceInfoList != null) {
            BLEDeviceInfoHolder device = guiIBLEDeviceInfoList.findDevice(bleDeviceName);
            if (device != null) {
                device.setWorkingState(BLEDeviceWorkingState.CONNECTING);
                device.setConnectingStartTime(DateTime.now());
                deviceWhichWeWantToConnectTo = device;
                BlueDANBLEApplication.getBus().post(new EventDeviceListChanged());
            }
        }
    }

    public BLEDeviceInfoHolder getDeviceWhichWeWantToConnectTo(){
        return  this.deviceWhichWeWantToConnectTo;
    }


    /**
     * Changes only the working state; the remembered connect target stays as it was.
     */
    public void setDeviceStateConnected(String stateDeviceName) {
        setWorkingStateOfDevice(stateDeviceName, BLEDeviceWorkingState.CONNECTED);
    }


    /**
     * Returns the remembered device to NONE first and only then forgets it, because the reset
     * needs the device's serial number to find its entry.
     */
    public void resetWorkingDeviceForConnecting() {
        setCurrentWorkingDeviceToDisconnected();
        deviceWhichWeWantToConnectTo = null;
    }

    private void setCurrentWorkingDeviceToDisconnected() {
        if (this.deviceWhichWeWantToConnectTo != null) {
            setWorkingStateOfDevice(deviceWhichWeWantToConnectTo.getSerialNumber(), BLEDeviceWorkingState.NONE);
        }
    }

    /**
     * Shared by the CONNECTED and NONE transitions; unlike setDeviceStateConnecting it leaves the
     * connect target and start time alone.
     */
    private void setWorkingStateOfDevice(String stateDeviceName, BLEDeviceWorkingState workingState) {
        if (guiIBLEDeviceInfoList != null) {
            BLEDeviceInfoHolder device = guiIBLEDeviceInfoList.findDevice(stateDeviceName);
            if (device != null) {
                device.setWorkingState(workingState);
                BlueDANBLEApplication.getBus().post(new EventDeviceListChanged());
            }
        }
    }

    public boolean isServiceIsScanning() {
        return serviceIsScanning;
    }

    public void setServiceIsScanning(boolean serviceIsScanning) {
        this.serviceIsScanning = serviceIsScanning;
    }

    public BLEDeviceInfoHolder getDeviceToChangeAliasName() {
        return deviceToChangeAliasName;
    }

    public void setDeviceToChangeAliasName(BLEDeviceInfoHolder deviceToChangeAliasName) {
        this.deviceToChangeAliasName = deviceToChangeAliasName;
    }

    /**
     * The alias is changed on the entry the list holds, so every view that shares that entry sees
     * the new name.
     */
    public void updateAliasName(String serialNumber,String aliasName){
        if(guiIBLEDeviceInfoList!=null){
            BLEDeviceInfoHolder device = guiIBLEDeviceInfoList.findDevice(serialNumber);
            if (device != null) {
                device.setAliasName(aliasName);
                BlueDANBLEApplication.getBus().post(new EventDeviceListChanged());
            }
        }
    }
}
