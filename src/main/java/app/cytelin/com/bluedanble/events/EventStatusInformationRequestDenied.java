/*
 * Reports that the status information request was denied. It carries the BLELoggingError from the
 * sender for receivers.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventStatusInformationRequestDenied extends BaseTimedEvent {

    private BLELoggingError error;

    public EventStatusInformationRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
