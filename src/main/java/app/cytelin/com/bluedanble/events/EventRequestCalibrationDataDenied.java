/*
 * Reports that the calibration data request was denied. It carries the BLELoggingError handed in
 * by the sender for receivers.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventRequestCalibrationDataDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventRequestCalibrationDataDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
