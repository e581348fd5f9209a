/*
 * Base for every event class here. Each event records the current time in timeStamp when
 * constructed, and subclass constructors run this implicitly.
 */
package app.cytelin.com.bluedanble.events;

import org.joda.time.DateTime;

public class BaseTimedEvent {

    protected DateTime timeStamp;

    public BaseTimedEvent() {
        this.timeStamp = DateTime.now();
    }

    public DateTime getTimeStamp() {
        return timeStamp;
    }
}
