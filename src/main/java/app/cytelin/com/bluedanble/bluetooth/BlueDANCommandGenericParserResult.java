/*
 * Collects what a parser extracts from one logger response: the error and warning lists, the CRC
 * outcome and the decoded values. Most status getters and setters delegate to a StatusInformation
 * created along with the result, so they work on a fresh result. The special-status, calibration,
 * limits and readout objects stay null until a parser sets them. Success is judged only from the
 * error list, so callers must check warnings and the CRC flag separately.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.Calibration;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Result of parsing a BLE payload received from the data logger.
 */
public class BlueDANCommandGenericParserResult {
    /**
     * Stays false until a parser calls setWasCRCCheckOK.
     */
    private boolean wasCRCCheckOK;
    private int batteryState;
    private int extraSpaceIntegerValue;
    private LimitsHolder limits;
    private String messreihenName;

    /**
     * True as long as no error has been added; warnings and wasCRCCheckOK do not affect it.
     */
    public boolean wasParsingSuccessful() {
        return errors.size() == 0;
    }

    public void addError(String error) {
        this.errors.add(error);
    }

    public String getSerialNumber() {
        return statusInformation.getSerialNumber();
    }

    public void setSerialNumber(String serialNumber) {
        this.statusInformation.setSerialNumber(serialNumber);
    }

    public String getConfirmationValue() {
        return this.confirmation;
    }

    public void setConfirmationValue(String confirmation) {
        this.confirmation = confirmation;
    }

    /**
     * Formats the start time through TimeUtils, or returns null when no start time has been set.
     */
    public String getDateTimeAsString() {
        if (statusInformation.getDataLoggerStartTime() != null) {
            return TimeUtils.formatTimeForLogFile(statusInformation.getDataLoggerStartTime().getMillis());
        } else {
            return null;
        }
    }

    public void setDateTime(DateTime date) {
        this.statusInformation.setDataLoggerStartTime(date);
    }

    public int getVerzoegerungsRate() {
        return statusInformation.getVerzoegerungsTimeInSeconds();
    }

    public void setVerzoegerungsRate(int verzoegerungsRate) {
        this.statusInformation.setVerzoegerungZeit(verzoegerungsRate);
    }

    public void setAbtastRate(int abtastRate) {
        this.statusInformation.setAbtastRate(abtastRate);
    }

    public int getAbtastRate() {
        return statusInformation.getAbtastRate();
    }

    public byte getStatusBits() {
        return statusInformation.getStatusBits();
    }

    public void setStatusBits(byte statusBits) {
        this.statusInformation.setStatusBits(statusBits);
    }

    public boolean getStatusBitsDeviceStarted() {
        return statusInformation.getStatusBitsDeviceStarted();
    }

    public boolean getStatusBitsIsEPPROMFull() {
        return statusInformation.getStatusBitsIsEPPROMFull();
    }


    public boolean getBetriebsmodusIsGrenzwertControllingOn() {
        return statusInformation.isGrenzwertControllingOn();
    }

    public boolean getBetriebsmodusIsKennung1Zero() {
        return statusInformation.getBetriebsmodusIsKennung1Zero();
    }

    public boolean getBetriebsmodusIsKennung2Set() {
        return statusInformation.getBetriebsmodusIsKennung2Set();
    }

    public int getEPROMAddress() {
        return statusInformation.getEpromAddress();
    }

    public void setEpromAddress(int epromAddress) {
        statusInformation.setEpromAddress(epromAddress);
    }

    /**
     * Warnings are kept apart from errors, so they never make wasParsingSuccessful return false.
     */
    public void addWarning(String warning) {
        this.warnings.add(warning);
    }

    /**
     * Returns the list itself, so any change a caller makes to it shows in this result.
     */
    public ArrayList<String> getWarnings() {
        return this.warnings;
    }

    public void setBetriebsModus(byte betriebsModus) {
        this.statusInformation.setBetriebsModus(betriebsModus);
    }

    public boolean getBetriebsmodusIsSavingFeuchtOn() {
        return  statusInformation.getBetriebsmodusIsSavingForChannel1On();
    }

    public boolean getBetriebsmodusIsSavingTempOn() {
        return  statusInformation.getBetriebsmodusIsSavingForChannel2On();
    }



    public boolean wasCRCCheckSuccessful() {
        return this.wasCRCCheckOK;
    }

    public void setWasCRCCheckOK(boolean wasCRCCheckOK) {
        this.wasCRCCheckOK = wasCRCCheckOK;
    }

    /**
     * Both lists start empty and only grow, because nothing in this class removes entries.
     */
    private ArrayList<String> errors = new ArrayList<>();
    private ArrayList<String> warnings = new ArrayList<>();
    private String confirmation;

    /**
     * Created when the result is created, unlike specialStatusInformation, so the delegating
     * getters and setters above never meet a null StatusInformation.
     */
    private StatusInformation statusInformation = new StatusInformation();
    private SpecialStatusInformation specialStatusInformation;

    private LoggerData completeDataLoggerReadout;

    public ArrayList<String> getErrors() {
        return this.errors;
    }

    public StatusInformation getStatusInformations() {
        return this.statusInformation;
    }

    public SpecialStatusInformation getSpecialStatusInformations() {
        return this.specialStatusInformation;
    }

    public void setSpecialStatusInformation(SpecialStatusInformation specialStatusInformation) {
        this.specialStatusInformation = specialStatusInformation;
    }

    /**
     * This getter and the three after it dereference specialStatusInformation, so call them only
     * after setSpecialStatusInformation has given it a value.
     */
    public int getSizeOfEPROMinKBytes() {
        return this.specialStatusInformation.getSizeOfEPROMinKBytes();
    }

    public String getVersionNumberOfFirmware() {
        return this.specialStatusInformation.getVersionNumberOfFirmware();
    }

    public int getLoeschByte() {
        return this.specialStatusInformation.getLoeschByte();
    }

    public int getTimeBase() {
        return this.specialStatusInformation.getTimeBase();
    }



    public LoggerData getCompleteDataLoggerReadout() {
        return completeDataLoggerReadout;
    }

    public void setCompleteDataLoggerReadout(LoggerData completeDataLoggerReadout) {
        this.completeDataLoggerReadout = completeDataLoggerReadout;
    }

    public int getBatteryState() {
        return this.batteryState;
    }

    public void setBatteryState(int batteryState) {
        this.batteryState = batteryState;
    }

    public LimitsHolder getLimits() {
        return limits;
    }

    public void setLimits(LimitsHolder limits) {
        this.limits = limits;
    }

    public void setMessreihenName(String messreihenName) {
        this.messreihenName = messreihenName;
    }

    public String getMessreihenName() {
        return this.messreihenName;
    }

    private Calibration calibration;

    public void setCalibration(Calibration calibrationFromADC) {
        this.calibration = calibrationFromADC;
    }

    public Calibration getCalibration() {
        return this.calibration;
    }

    /**
     * Builds a DeviceExtras from the calibration with -1L as its first argument, or returns null
     * when no calibration has been set. Each call creates a new object.
     */
    public DeviceExtras getDeviceExtras() {
        DeviceExtras extras = null;
        if (calibration!=null) {
            extras = new DeviceExtras(-1L,
                    calibration.getNachkommaStellen(),
                    calibration.getUnit(),
                    calibration.getMessBereichMin(),
                    calibration.getMessBereichMax(),
                    calibration.getAdcMin(),
                    calibration.getAdcMax()
            );
        }
        return extras;
    }

    /**
     * Stays 0 until setExtraSpaceIntegerValue is called.
     */
    public int getExtraSpaceIntegerValue() {
        return this.extraSpaceIntegerValue;
    }

    public void setExtraSpaceIntegerValue(int extraSpaceIntegerValue) {
        this.extraSpaceIntegerValue = extraSpaceIntegerValue;
    }
}
