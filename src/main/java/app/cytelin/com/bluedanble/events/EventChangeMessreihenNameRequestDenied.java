/*
 * Event for a denied Messreihen name change request, carrying the BLELoggingError given at
 * construction along with its creation time.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventChangeMessreihenNameRequestDenied extends BaseTimedEvent {
    private BLELoggingError error;


    public EventChangeMessreihenNameRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
