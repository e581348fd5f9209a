/*
 * Reports that the readout logger complete request was denied. It carries the BLELoggingError
 * handed in by the sender for receivers.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventReadoutLoggerCompleteRequestDenied extends BaseTimedEvent {

    private BLELoggingError error;

    public EventReadoutLoggerCompleteRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
