/*
 * Event raised when a BLE device has disconnected and reconnecting starts. It carries the current
 * retry count and the maximum reconnect retry count, and both values are final and fixed at
 * construction.
 */
package app.cytelin.com.bluedanble.events;

public class EventBleDeviceDisconnectedStartReconnecting extends BaseTimedEvent {

    private final int currentRetryCount;
    private final int maxReconnectRetryCount;

    public EventBleDeviceDisconnectedStartReconnecting(int currentRetryCount, int maxReconnectRetryCount) {
        this.currentRetryCount = currentRetryCount;
        this.maxReconnectRetryCount = maxReconnectRetryCount;
    }

    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    public int getMaxReconnectRetryCount() {
        return maxReconnectRetryCount;
    }
}
