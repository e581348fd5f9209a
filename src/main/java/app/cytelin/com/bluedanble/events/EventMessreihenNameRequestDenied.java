package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventMessreihenNameRequestDenied extends BaseTimedEvent {

    /**
     * Despite the field name, any error value may be stored here.
     */
    private final BLELoggingError wrongDevice;

    public EventMessreihenNameRequestDenied(BLELoggingError wrongDevice) {
        this.wrongDevice = wrongDevice;
    }

    public BLELoggingError getWrongDevice() {
        return wrongDevice;
    }
}
