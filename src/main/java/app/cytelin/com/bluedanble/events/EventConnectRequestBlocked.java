/*
 * Event for a blocked connect request, carrying the target device address string that the request
 * named.
 */
package app.cytelin.com.bluedanble.events;

public class EventConnectRequestBlocked extends BaseTimedEvent {
    private String targetDeviceAddress;

    public EventConnectRequestBlocked(String targetDeviceAddress) {
        this.targetDeviceAddress = targetDeviceAddress;
    }

    public String getTargetDeviceAddress() {
        return targetDeviceAddress;
    }
}
