/*
 * Carries one batch of log file values to its receivers. Each event holds the log file the values
 * belong to, a data count and the number of the batch's first packet, so receivers can place the
 * batch within that file.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import java.util.ArrayList;

public class EventLogFileData extends BaseTimedEvent {

    private final OnlineLogFile onlineLogFile;
    /**
     * The caller's list is stored and returned as it is, without a copy, so the sender and every
     * receiver share one list and any later change to it shows up for all of them.
     */
    private final ArrayList<TimedOnlineValue> values;
    private long dataCount;
    /**
     * Read back through getFirstPacketNumber, which is spelled differently from this field.
     */
    private int firstPaketNumber;

    public EventLogFileData(OnlineLogFile onlineLogFile, ArrayList<TimedOnlineValue> values, long dataCount, int firstPaketNumber){
        this.onlineLogFile = onlineLogFile;
        this.values = values;
        this.dataCount = dataCount;
        this.firstPaketNumber = firstPaketNumber;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }

    public ArrayList<TimedOnlineValue> getValues() {
        return values;
    }

    public long getDataCount() {
        return dataCount;
    }

    public int getFirstPacketNumber() {
        return firstPaketNumber;
    }
}
