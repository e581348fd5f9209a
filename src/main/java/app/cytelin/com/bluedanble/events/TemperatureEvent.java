/*
 * Carries one temperature value as a double, which getValue returns unchanged.
 */
package app.cytelin.com.bluedanble.events;

import org.joda.time.DateTime;

public class TemperatureEvent extends BaseTimedEvent{

    private double value;

    public TemperatureEvent(double value, DateTime time) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
