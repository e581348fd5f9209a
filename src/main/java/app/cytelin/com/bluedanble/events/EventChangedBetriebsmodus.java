/*
 * Payload-free event signalling a changed Betriebsmodus, timestamped on creation.
 */
package app.cytelin.com.bluedanble.events;

public class EventChangedBetriebsmodus extends BaseTimedEvent {

    public EventChangedBetriebsmodus() {
    }
}
