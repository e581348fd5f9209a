/*
 * Reports that an online logging request was denied, carrying the BLELoggingError supplied by the
 * sender for receivers to inspect.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventOnlineLoggingRequestDenied extends BaseTimedEvent {

    private BLELoggingError error;

    public EventOnlineLoggingRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
