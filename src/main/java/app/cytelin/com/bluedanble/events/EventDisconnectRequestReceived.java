/*
 * Event signalling a received disconnect request; BaseTimedEvent sets its timeStamp to the
 * creation time.
 */
package app.cytelin.com.bluedanble.events;

import org.joda.time.DateTime;

public class EventDisconnectRequestReceived extends BaseTimedEvent {
    public EventDisconnectRequestReceived(DateTime lastTimeStamp) {
    }
}
