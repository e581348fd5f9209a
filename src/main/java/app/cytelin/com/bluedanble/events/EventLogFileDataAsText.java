/*
 * Carries a batch of log file values already rendered as one string, together with the log file, a
 * count and the number of the first packet.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

public class EventLogFileDataAsText extends BaseTimedEvent {

    private final OnlineLogFile onlineLogFile;
    /**
     * Kept exactly as passed. Nothing checks it for null or empty, so receivers must handle both.
     */
    private final String valuesAsString;
    /**
     * A long, so counts beyond the int range pass through unchanged.
     */
    private final long count;
    private final int firstPaketNumber;

    public EventLogFileDataAsText(OnlineLogFile onlineLogFile, String valuesAsString, long count, int firstPaketNumber) {
        this.onlineLogFile = onlineLogFile;
        this.valuesAsString = valuesAsString;
        this.count = count;
        this.firstPaketNumber = firstPaketNumber;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }

    public String getValuesAsString() {
        return valuesAsString;
    }

    public long getCount() {
        return count;
    }

    public int getFirstPaketNumber() {
        return firstPaketNumber;
    }
}
