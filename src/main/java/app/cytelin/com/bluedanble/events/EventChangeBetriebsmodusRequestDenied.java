package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * The stored error is returned by getError.
 */
public class EventChangeBetriebsmodusRequestDenied extends BaseTimedEvent {
    private BLELoggingError missingStatusInformation;

    public EventChangeBetriebsmodusRequestDenied(BLELoggingError missingStatusInformation) {
        this.missingStatusInformation = missingStatusInformation;
    }

    public BLELoggingError getError() {
        return missingStatusInformation;
    }
}
