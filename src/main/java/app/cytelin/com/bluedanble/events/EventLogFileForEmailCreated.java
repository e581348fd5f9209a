/*
 * Reports that a file for a log file has been written for email use. It carries the log file and
 * the path where that file lies.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

public class EventLogFileForEmailCreated extends BaseTimedEvent {

    private OnlineLogFile onlineLogFile;
    private String path;

    public EventLogFileForEmailCreated(OnlineLogFile onlineLogFile, String path) {
        this.onlineLogFile = onlineLogFile;
        this.path = path;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }

    /**
     * Returns the path string as given to the constructor. Nothing here checks that it is absolute
     * or that the file exists.
     */
    public String getAbsolutePath() {
        return path;
    }
}
