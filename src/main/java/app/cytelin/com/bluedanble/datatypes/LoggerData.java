/*
 * Collects what is read from one logger: start and limit times, verzoegerungszeit, abtastrate,
 * betriebsModus, a status byte, the TimedOnlineValue list and the ContentValues rows kept
 * alongside it. Both lists start null and are created on the first add, so their getters return
 * null until then. getNumberOfChannels and getOrderedSensorTypes both read betriebsModus, so it
 * must be set before either is called. getOrderedSensorTypes also hands betriebsModus to
 * loggerType.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.ContentValues;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class LoggerData {

    private DateTime startTime;
    private DateTime firstLimitsFiredStartTime;
    private DateTime timeAtZero;
    private int verzoegerungszeit;
    private int abtastrate;
    private BetriebsModus betriebsModus;
    private String messReihenName;
    private ArrayList<TimedOnlineValue> values;
    private ArrayList<ContentValues> contentValues;
    private LoggerType loggerType = null;
    private byte statusBits;
    private boolean wasContentOfAllAddressesReceived;

    public LoggerData(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public LoggerType getLoggerType() {
        return loggerType;
    }

    public BetriebsModus getBetriebsModus() {
        return betriebsModus;
    }

    public void setBetriebsModus(BetriebsModus betriebsModus) {
        this.betriebsModus = betriebsModus;
    }

    public boolean wasContentOfAllAddressesReceived() {
        return wasContentOfAllAddressesReceived;
    }

    public void setWasContentOfAllAddressesReceived(boolean wasContentOfAllAddressesReceived) {
        this.wasContentOfAllAddressesReceived = wasContentOfAllAddressesReceived;
    }

    /**
     * Counts channels 1 and 2 that have saving switched on, giving 0, 1 or 2.
     */
    public int getNumberOfChannels() {
        int numberOfChannels = 0;
        if (betriebsModus.isSavingChannel1On())
            numberOfChannels++;
        if (betriebsModus.isSavingChannel2On())
            numberOfChannels++;
        return numberOfChannels;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public int getVerzoegerungszeit() {
        return verzoegerungszeit;
    }

    public void setVerzoegerungszeit(int verzoegerungszeit) {
        this.verzoegerungszeit = verzoegerungszeit;
    }

    public int getAbtastrate() {
        return abtastrate;
    }

    public void setAbtastrate(int abtastrate) {
        this.abtastrate = abtastrate;
    }

    public void setStatusBits(byte statusBits) {
        this.statusBits = statusBits;
    }

    public byte getStatusBits() {
        return statusBits;
    }

    /**
     * Bit 0 of statusBits. Example: 0x03 makes both this and isEEPROMFull true, while 0x02 makes
     * only isEEPROMFull true.
     */
    public boolean isDeviceStarted() {
        return (statusBits & 0x01) != 0;
    }

    /**
     * Bit 1 of statusBits.
     */
    public boolean isEEPROMFull() {
        return (statusBits & 0x02) != 0;
    }

    public String getMessReihenName() {
        return messReihenName;
    }

    public void setMessReihenName(String messReihenName) {
        this.messReihenName = messReihenName;
    }

    public ArrayList<TimedOnlineValue> getValues() {
        return values;
    }

    public void setValues(ArrayList<TimedOnlineValue> values) {
        this.values = values;
    }

    public ArrayList<SensorType> getOrderedSensorTypes() {
        return loggerType.getOrderedSensorTypes(betriebsModus);
    }

    /**
     * Null values are skipped, but the list is created anyway, so after this call getValues never
     * returns null.
     */
    public void addValue(TimedOnlineValue value) {
        if (values == null) {
            values = new ArrayList<>();
        }
        if (value != null) {
            values.add(value);
        }
    }

    /**
     * Throws if no value list exists yet or if position is outside 0 to size-1.
     */
    public TimedOnlineValue getValue(int position) {
        return values.get(position);
    }

    public void addContentValues(ContentValues contentValue) {
        if (contentValues == null) {
            contentValues = new ArrayList<>();
        }
        if (contentValue != null) {
            contentValues.add(contentValue);
        }
    }

    public ArrayList<ContentValues> getContentValues() {
        return contentValues;
    }

    public void setFirstLimitFiredStartTime(DateTime firstLimitsFiredStartTime) {
        this.firstLimitsFiredStartTime = firstLimitsFiredStartTime;
    }

    public DateTime getFirstLimitsFiredStartTime() {
        return firstLimitsFiredStartTime;
    }

    public void setTimeAtZero(DateTime timeAtZero) {
        this.timeAtZero = timeAtZero;
    }

    public DateTime getTimeAtZero() {
        return timeAtZero;
    }

    /**
     * Counts ContentValues rows and returns 0 before the first addContentValues; TimedOnlineValue
     * entries are not counted.
     */
    public int getMaxValueCount() {
        if (contentValues != null)
            return contentValues.size();
        return 0;
    }
}
