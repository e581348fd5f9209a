/*
 * Payload-free event signalling an accepted max bucket height change request.
 */
package app.cytelin.com.bluedanble.events;

public class EventChangeMaxBucketHeightRequestAccepted extends BaseTimedEvent {
    public EventChangeMaxBucketHeightRequestAccepted() {
    }
}
