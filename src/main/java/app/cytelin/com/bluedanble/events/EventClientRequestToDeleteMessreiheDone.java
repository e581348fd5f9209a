/*
 * Event for the end of a request to delete one Messreihe, carrying a success flag and the
 * OnlineLogFile the request concerned. Both are final, and the log file is held by reference.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

public class EventClientRequestToDeleteMessreiheDone extends BaseTimedEvent {
    private final boolean success;
    private final OnlineLogFile onlineLogFile;

    public EventClientRequestToDeleteMessreiheDone(boolean success, OnlineLogFile onlineLogFile) {
        this.success = success;
        this.onlineLogFile = onlineLogFile;
    }

    public boolean isSuccess() {
        return success;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }
}
