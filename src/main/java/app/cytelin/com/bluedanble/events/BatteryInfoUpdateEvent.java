/*
 * Event carrying a battery level, timestamped on construction by the explicit call to
 * BaseTimedEvent's constructor.
 */
package app.cytelin.com.bluedanble.events;

public class BatteryInfoUpdateEvent extends BaseTimedEvent {
    private int batteryLevel;

    public BatteryInfoUpdateEvent(int batteryLevel) {
        super();
        this.batteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
}
