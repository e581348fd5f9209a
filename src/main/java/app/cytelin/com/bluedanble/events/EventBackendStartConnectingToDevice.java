/*
 * Event reporting that the backend began connecting to a device, carrying the target device's
 * serial number, which is fixed at construction.
 */
package app.cytelin.com.bluedanble.events;

public class EventBackendStartConnectingToDevice extends BaseTimedEvent {
    private String targetDeviceSerialNumber;

    public EventBackendStartConnectingToDevice(String targetDeviceSerialNumber) {
        this.targetDeviceSerialNumber = targetDeviceSerialNumber;
    }

    public String getTargetDeviceSerialNumber() {
        return targetDeviceSerialNumber;
    }
}
