/*
 * Event for a denied max bucket height change request, carrying the BLELoggingError, which is
 * final and fixed at construction.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventChangeMaxBucketHeightRequestDenied extends BaseTimedEvent {
    private final BLELoggingError error;

    public EventChangeMaxBucketHeightRequestDenied(BLELoggingError error){
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
