package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Denial of the max bucket height request, with its error.
 */
public class EventReadMaxBucketHeightRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    /**
     * error is stored as given, without a null check, and never replaced.
     */
    public EventReadMaxBucketHeightRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
