/*
 * Delivers a batch of parsed online values together with a flag that tells receivers whether
 * online recording was running when the batch was produced.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;

import java.util.ArrayList;

public class EventOnlineLoggingDataAvailable extends BaseTimedEvent {

    /**
     * The caller's list itself, not a copy, so the sender and receivers share it.
     */
    private final ArrayList<ParsedOnlineValue> data;
    private final boolean onlineRecordingRunning;

    public EventOnlineLoggingDataAvailable(ArrayList<ParsedOnlineValue> data, boolean onlineRecordingRunning) {
        this.data = data;
        this.onlineRecordingRunning = onlineRecordingRunning;
    }

    public ArrayList<ParsedOnlineValue> getData() {
        return data;
    }

    public boolean isOnlineRecordingRunning() {
        return onlineRecordingRunning;
    }
}
