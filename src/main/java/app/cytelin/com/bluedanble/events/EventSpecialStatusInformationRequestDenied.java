package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Reports that the special status information request was denied. It carries the BLELoggingError
 * from the sender for receivers.
 */
public class EventSpecialStatusInformationRequestDenied extends BaseTimedEvent {

    private BLELoggingError error;

    public EventSpecialStatusInformationRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
