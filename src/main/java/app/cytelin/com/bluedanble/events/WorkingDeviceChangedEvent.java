/*
 * Reports that the working device changed and carries the new device as a GUIBLEDevice, exactly as
 * passed to the constructor.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

public class WorkingDeviceChangedEvent extends BaseTimedEvent {

    private final GUIBLEDevice workingDevice;

    public WorkingDeviceChangedEvent(GUIBLEDevice workingDevice) {
        this.workingDevice = workingDevice;
    }

    public GUIBLEDevice getWorkingDevice() {
        return workingDevice;
    }
}
