/*
 * Event carrying the current connect ticker value, which is fixed at construction and timestamped
 * by BaseTimedEvent.
 */
package app.cytelin.com.bluedanble.events;

public class ConnectTimerChangedEvent extends BaseTimedEvent {
    private final int connectTicker;
    public ConnectTimerChangedEvent(int connectTicker) {
        this.connectTicker = connectTicker;
    }

    public int getConnectTicker() {
        return connectTicker;
    }
}
