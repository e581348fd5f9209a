/*
 * Tracks one run of reconnect attempts. It holds a flag fixed at creation that records whether
 * online recording was running, and a retry count that starts at 0 and goes up by one per
 * increaseCount call.
 */
package app.cytelin.com.bluedanble.datatypes;

public class ReconnectProcessInfo {

    private final boolean onlineLoggingRecordingRunning;

    private int retryCount;

    public ReconnectProcessInfo(boolean onlineLoggingRecordingRunning) {
        this.onlineLoggingRecordingRunning = onlineLoggingRecordingRunning;
        this.retryCount=0;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void increaseCount(){
        this.retryCount+=1;
    }

    public boolean wasOnlineLoggingRecordingRunning(){
        return this.onlineLoggingRecordingRunning;
    }
}
