/*
 * Carries one raw reading as it was received: a unique id, the logger serial, a UTC time value,
 * the undecoded bytes and the series name. Only the series name can change after construction. The
 * byte array is stored and returned as the same reference, so callers share it. getLogDay hands
 * the time to TimeUtils.formatToDateWithoutTime.
 */
package app.cytelin.com.bluedanble.datatypes;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;

public class OnlineRawValue {

    private String uniqueId;
    private String serialNumber;
    private long timeUTC;
    private byte[] rawValueFromDevice;
    private String messreihenName;

    public OnlineRawValue(String uniqueId, String serialNumber, long time, byte[] messwert, String messreihenName) {
        this.uniqueId = uniqueId;
        this.serialNumber = serialNumber;
        this.timeUTC = time;
        this.rawValueFromDevice = messwert;
        this.messreihenName = messreihenName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getTimeUTC() {
        return timeUTC;
    }

    public byte[] getRawValueFromDevice() {
        return rawValueFromDevice;
    }

    public String getMessreihenName() {
        return messreihenName;
    }

    public void setMessreihenName(String messreihenName) {
        this.messreihenName = messreihenName;
    }

    public String getLogDay() {
        return TimeUtils.formatToDateWithoutTime(this.timeUTC);
    }

}
