/*
 * Payload-free event signalling an accepted battery state request, timestamped on creation.
 */
package app.cytelin.com.bluedanble.events;

public class EventBatteryStateRequestAccepted extends BaseTimedEvent {
    public EventBatteryStateRequestAccepted() {
    }
}
