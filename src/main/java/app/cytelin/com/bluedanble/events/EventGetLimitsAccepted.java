/*
 * Payload-free event signalling an accepted get-limits request, timestamped on creation.
 */
package app.cytelin.com.bluedanble.events;

public class EventGetLimitsAccepted extends BaseTimedEvent {
    public EventGetLimitsAccepted() {
    }
}
