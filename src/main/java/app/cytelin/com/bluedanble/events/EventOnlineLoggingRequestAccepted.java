/*
 * Reports that an online logging request was accepted and carries whether online recording is
 * running as a boolean.
 */
package app.cytelin.com.bluedanble.events;

public class EventOnlineLoggingRequestAccepted extends BaseTimedEvent {

    private final boolean onlineRecordingRunning;


    public EventOnlineLoggingRequestAccepted(boolean onlineRecordingRunning) {
        this.onlineRecordingRunning = onlineRecordingRunning;
    }

    public boolean isOnlineRecordingRunning() {
        return onlineRecordingRunning;
    }
}
