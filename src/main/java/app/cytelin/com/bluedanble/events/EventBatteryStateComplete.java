/*
 * Event carrying a completed battery state reading as an int, stamped with its creation time.
 */
package app.cytelin.com.bluedanble.events;

public class EventBatteryStateComplete extends BaseTimedEvent {
    private int batteryState;

    public EventBatteryStateComplete(int batteryState) {
        this.batteryState = batteryState;
    }

    public int getBatteryState() {
        return batteryState;
    }
}
