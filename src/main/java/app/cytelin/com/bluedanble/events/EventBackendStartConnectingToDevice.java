package app.cytelin.com.bluedanble.events;

/**
 * The constructor parameter is stored as the target serial number.
 */
public class EventBackendStartConnectingToDevice extends BaseTimedEvent {
    private String targetDeviceSerialNumber;

    public EventBackendStartConnectingToDevice(String targetDeviceAddress) {
        this.targetDeviceSerialNumber = targetDeviceAddress;
    }

    public String getTargetDeviceSerialNumber() {
        return targetDeviceSerialNumber;
    }
}
