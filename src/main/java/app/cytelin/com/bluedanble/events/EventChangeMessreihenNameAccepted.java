/*
 * Payload-free event signalling an accepted Messreihen name change, timestamped on creation.
 */
package app.cytelin.com.bluedanble.events;

public class EventChangeMessreihenNameAccepted extends BaseTimedEvent {
    public EventChangeMessreihenNameAccepted() {
    }
}
