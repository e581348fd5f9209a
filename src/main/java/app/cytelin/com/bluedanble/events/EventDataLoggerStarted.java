/*
 * Payload-free event signalling that the data logger was started, timestamped on creation.
 */
package app.cytelin.com.bluedanble.events;

public class EventDataLoggerStarted extends BaseTimedEvent {
    public EventDataLoggerStarted() {
        super();
    }
}
