package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Denial of the max bucket name request, with its error.
 */
public class EventReadMaxBucketNameRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventReadMaxBucketNameRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
