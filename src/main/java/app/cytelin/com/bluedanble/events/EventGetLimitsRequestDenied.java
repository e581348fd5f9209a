/*
 * Event for a denied get-limits request, carrying the BLELoggingError, which is final and fixed at
 * construction.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventGetLimitsRequestDenied extends BaseTimedEvent {
    private final BLELoggingError error;

    public EventGetLimitsRequestDenied(BLELoggingError error){
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
