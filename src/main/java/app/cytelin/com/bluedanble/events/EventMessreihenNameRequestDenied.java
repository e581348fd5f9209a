/*
 * Reports that a Messreihen name request was denied. It carries the BLELoggingError handed over by
 * the sender, for receivers to display or act on.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventMessreihenNameRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventMessreihenNameRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
