/*
 * Event for a connect request denied because of an invalid target, carrying that target device
 * address string.
 */
package app.cytelin.com.bluedanble.events;

public class EventConnectRequestWithInvalidTargetDenied extends BaseTimedEvent {
    private String targetDeviceAddress;

    public EventConnectRequestWithInvalidTargetDenied(String targetDeviceAddress) {
        this.targetDeviceAddress = targetDeviceAddress;
    }

    public String getTargetDeviceAddress() {
        return targetDeviceAddress;
    }
}
