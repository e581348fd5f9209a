/*
 * Signals that the complete text of a log file is ready and delivers that text together with the
 * log file it was built from.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

public class EventLogFileTextDone extends BaseTimedEvent {

    private final OnlineLogFile onlineLogFile;
    private final String logFileText;

    public EventLogFileTextDone(OnlineLogFile onlineLogFile, String logFileText) {
        this.onlineLogFile = onlineLogFile;
        this.logFileText = logFileText;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }

    /**
     * The text arrives exactly as passed in, with no null or empty check here.
     */
    public String getLogFileText() {
        return logFileText;
    }
}
