/*
 * Event for a finished data logger readout, carrying the complete LoggerData by reference; the
 * explicit super call sets its creation timestamp.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.LoggerData;

public class EventDataLoggerReadComplete extends BaseTimedEvent {

    private LoggerData completeDataLoggerReadout;

    public EventDataLoggerReadComplete(LoggerData completeDataLoggerReadout) {
        super();
        this.completeDataLoggerReadout = completeDataLoggerReadout;
    }

    public LoggerData getCompleteDataLoggerReadout() {
        return completeDataLoggerReadout;
    }
}
