/*
 * Carries a GUIBLEDevice as an update for a device. Receivers get exactly the object passed in,
 * not a copy.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

public class EventUpdateEsysBluetoothDevice extends BaseTimedEvent {

    private GUIBLEDevice deviceInfo;

    public EventUpdateEsysBluetoothDevice(GUIBLEDevice deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public GUIBLEDevice getDeviceInfo() {
        return deviceInfo;
    }
}
