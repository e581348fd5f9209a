/*
 * Payload-free event for a finished data logger readout that returned no values.
 */
package app.cytelin.com.bluedanble.events;

public class EventDataLoggerReadCompleteNoValues extends BaseTimedEvent {
    public EventDataLoggerReadCompleteNoValues() {
        super();
    }
}
