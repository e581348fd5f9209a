/*
 * Holds a data logger's parsed status and carries it between Android components as a Parcelable.
 * The status includes the serial number, start time, start delay, sampling rate, a status byte and
 * a BetriebsModus object. Status flags are read by masking the stored status byte. Mode queries
 * and mode changes go to the BetriebsModus instance, so setBetriebsModus or unparcelling must
 * assign it before those methods are called. writeToParcel and the Parcel constructor must keep
 * the same field order, and getDelayedStartTime adds the delay to the start time.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;

import org.joda.time.DateTime;

/**
 * Parsed logger status
 */

public class StatusInformation implements Parcelable {

    private String serialNumber;
    private DateTime dataLoggerStartTime;
    /**
     * Delay in seconds that getDelayedStartTime adds to the start time; zero or a negative value
     * makes that method return the current time instead.
     */
    private int startDelayTimeInSeconds;
    private int abtastRate;
    /**
     * Raw status byte: bit 0x01 is reported as device started and bit 0x02 as EEPROM full; other
     * bits are not read here.
     */
    private byte statusBits;
    /**
     * Stays null until setBetriebsModus or the Parcel constructor assigns it; every mode getter
     * and setter below dereferences it.
     */
    private BetriebsModus betriebsModus;
    private int epromAddress;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public DateTime getDataLoggerStartTime() {
        return dataLoggerStartTime;
    }

    public void setDataLoggerStartTime(DateTime dataLoggerStartTime) {
        this.dataLoggerStartTime = dataLoggerStartTime;
    }

    public int getVerzoegerungsTimeInSeconds() {
        return startDelayTimeInSeconds;
    }

    public void setVerzoegerungZeit(int startDelayTimeInSeconds) {
        this.startDelayTimeInSeconds = startDelayTimeInSeconds;
    }

    public int getAbtastRate() {
        return abtastRate;
    }

    public void setAbtastRate(int sampeleRate) {
        this.abtastRate = sampeleRate;
    }

    public byte getStatusBits() {
        return statusBits;
    }

    public void setStatusBits(byte statusBits) {
        this.statusBits = statusBits;
    }

    public BetriebsModus getBetriebsModus() {
        return betriebsModus;
    }

    /**
     * Builds a new BetriebsModus from the given byte instead of storing the byte, and leaves the
     * statusBits field unchanged. Later changes through setLoggerChannelSavingOn or
     * setGrenzwertNutzenOn act on this object, not on statusBits.
     */
    public void setBetriebsModus(byte statusBits) {
        this.betriebsModus = new BetriebsModus(statusBits);
    }

    public int getEpromAddress() {
        return epromAddress;
    }

    public void setEpromAddress(int address) {
        this.epromAddress = address;
    }

    public boolean getStatusBitsDeviceStarted() {
        // Only the lowest bit counts: 0x03 gives true here and true for EEPROM full, while 0x02
        // gives false here and true for EEPROM full.
        return (this.statusBits & 0x01) != 0;
    }

    public boolean getStatusBitsIsEPPROMFull() {
        return (this.statusBits & 0x02) != 0;
    }

    public boolean getBetriebsmodusIsSavingForChannel1On() {
        return betriebsModus.isSavingChannel1On();
    }

    public boolean getBetriebsmodusIsSavingForChannel2On() {
        return betriebsModus.isSavingChannel2On();
    }

    public boolean isGrenzwertControllingOn() {
        return betriebsModus.isGrenzwertControllingOn();
    }

    public boolean getBetriebsmodusIsKennung1Zero() {
        return betriebsModus.getBetriebsModusIsKennung1Zero();
    }

    public boolean getBetriebsmodusIsKennung2Set() {
        return betriebsModus.getBetriebsModusIsKennung2Set();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serialNumber);
        // A missing start time is written as 0 millis, and the Parcel constructor turns it into a
        // DateTime at epoch 0, not into null.
        if (dataLoggerStartTime != null)
            dest.writeLong(this.dataLoggerStartTime.getMillis());
        else
            dest.writeLong(0L);
        dest.writeInt(this.startDelayTimeInSeconds);
        dest.writeInt(this.abtastRate);
        dest.writeByte(this.statusBits);
        // Parcel records the nested object's class name, so the reading side supplies
        // BetriebsModus's class loader to rebuild it.
        dest.writeParcelable(this.betriebsModus, 0);
        dest.writeInt(this.epromAddress);
    }

    public StatusInformation() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later field onto the wrong value.
     */
    protected StatusInformation(Parcel in) {
        this.serialNumber = in.readString();
        this.dataLoggerStartTime = new DateTime(in.readLong());
        this.startDelayTimeInSeconds = in.readInt();
        this.abtastRate = in.readInt();
        this.statusBits = in.readByte();
        this.betriebsModus = in.readParcelable(BetriebsModus.class.getClassLoader());
        this.epromAddress = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; newArray
     * returns an array whose slots are all null.
     */
    public static final Creator<StatusInformation> CREATOR = new Creator<StatusInformation>() {
        public StatusInformation createFromParcel(Parcel source) {
            return new StatusInformation(source);
        }

        public StatusInformation[] newArray(int size) {
            return new StatusInformation[size];
        }
    };

    @Override
    public String toString() {
        // Calls getMillis on the start time and dereferences betriebsModus, so both must be set
        // before toString is used.
        return "SN:" + serialNumber + " DataLogger Startzeit:" + TimeUtils.formatTimeISO8601(dataLoggerStartTime.getMillis(), true) + "\n" +
                "VerzögerungsRate:" + startDelayTimeInSeconds + " s" + " Abtastrate:" + abtastRate + " s\n" +
                "Status: Datenlogger wurde gestartet: " + getStatusBitsDeviceStarted() + " EEPROM is voll: " + getStatusBitsIsEPPROMFull() + "\n" +
                "Betriebsmodus: Grenzwerte beachten: " + isGrenzwertControllingOn() + " Feuchte wird gesichert: " + getBetriebsmodusIsSavingForChannel1On() + " Temp wird gesichert: " + getBetriebsmodusIsSavingForChannel2On() + "\n" +
                "nächste freie EPROM Addresse:" + getEpromAddress() + "\n";
    }

    public void setLoggerChannelSavingOn(LoggerType loggerType, int channel, boolean isOn) {
        // only loggers with several channels can switch saving per channel
        if(loggerType.hasMultipleChannels()) {
            betriebsModus.setChannel(channel, isOn);
        }
    }

    public void setGrenzwertNutzenOn(boolean isOn) {
        betriebsModus.setGrenzwertNutzenOn(isOn);
    }

    public DateTime getDelayedStartTime() {
        // For example, a start at 10:00:00 with a 90 s delay yields 10:01:30. A delay of 0 or less
        // ignores the stored start time entirely and returns now.
        if (startDelayTimeInSeconds > 0) {
            long startTime = dataLoggerStartTime.getMillis();
            // The seconds-to-milliseconds product is long arithmetic, so long delays do not
            // overflow.
            return new DateTime(startTime + startDelayTimeInSeconds * 1000L);
        } else {
            return DateTime.now();
        }
    }
}
