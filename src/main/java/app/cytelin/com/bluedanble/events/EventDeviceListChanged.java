/*
 * Payload-free event signalling that the device list changed, timestamped on creation.
 */
package app.cytelin.com.bluedanble.events;

public class EventDeviceListChanged extends BaseTimedEvent {
    // no additional data

    public EventDeviceListChanged() {
        super();
    }
}
