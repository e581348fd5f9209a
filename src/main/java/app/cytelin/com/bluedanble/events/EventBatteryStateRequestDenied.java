/*
 * Event signalling a denied battery state request, timestamped on creation.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

public class EventBatteryStateRequestDenied extends BaseTimedEvent {

    public EventBatteryStateRequestDenied(BLELoggingError error) {
    }
}
