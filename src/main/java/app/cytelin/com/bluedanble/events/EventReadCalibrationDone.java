/*
 * Delivers the DeviceExtras read as calibration, once reading the calibration has finished.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.DeviceExtras;

public class EventReadCalibrationDone extends BaseTimedEvent {

    /**
     * Set from the constructor's deviceExtras argument and returned by getCalibration.
     */
    private final DeviceExtras calibration;

    public EventReadCalibrationDone(DeviceExtras deviceExtras) {
        this.calibration = deviceExtras;
    }

    public DeviceExtras getCalibration() {
        return calibration;
    }
}
