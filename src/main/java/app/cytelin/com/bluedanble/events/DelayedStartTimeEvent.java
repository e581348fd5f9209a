/*
 * Event carrying a delayed start time as a DateTime; its own timeStamp is the creation time and is
 * independent of the carried start time.
 */
package app.cytelin.com.bluedanble.events;

import org.joda.time.DateTime;

public class DelayedStartTimeEvent extends BaseTimedEvent {
    private final DateTime verzoegerteStartzeit;

    public DelayedStartTimeEvent(DateTime verzoegerteStartzeit) {
        this.verzoegerteStartzeit = verzoegerteStartzeit;
    }

    public DateTime getVerzoegerteStartzeit() {
        return verzoegerteStartzeit;
    }
}
