/*
 * Reports that the set limits request was denied and carries the BLELoggingError the sender
 * supplied for receivers.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventSetLimitsRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventSetLimitsRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
