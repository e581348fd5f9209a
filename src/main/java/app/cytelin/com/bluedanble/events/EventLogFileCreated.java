/*
 * Event for a newly created log file, carrying its OnlineLogFile entry and the absolute path
 * string. Both fields are set only by the constructor and have no setters.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

public class EventLogFileCreated extends BaseTimedEvent {

    private OnlineLogFile onlineLogFile;
    private String absolutePath;

    public EventLogFileCreated(OnlineLogFile onlineLogFile, String absolutePath) {
        this.onlineLogFile = onlineLogFile;
        this.absolutePath = absolutePath;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}
