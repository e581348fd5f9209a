/*
 * Event reporting that a connection to a device is under way, carrying the GUIBLEDevice being
 * connected.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

public class EventConnectingToDevice extends BaseTimedEvent {

    private GUIBLEDevice device;

    public EventConnectingToDevice(GUIBLEDevice device) {
        this.device = device;
    }

    public GUIBLEDevice getDevice() {
        return device;
    }
}
