package app.cytelin.com.bluedanble.datatypes;

import app.cytelin.com.bluedanble.models.BLEDeviceWorkingState;

import org.joda.time.DateTime;

/**
 * Implemented by any Object that holds information about a BLE device.
 * Helper Methods for these information are also defined here.
 */
public interface BLEDeviceInfoHolder
{
    /**
     * Common accessors for objects that describe a BLE device, in scan or GUI form.
     */
    public String getSerialNumber();
    public void setWorkingState(BLEDeviceWorkingState workingState);
    public String getAliasName();
    public String getName();
    public void setAliasName(String alias);
    public byte[] getScanRecord();
    public String getInfoText();
    /**
     * Merges fresh scan information into this device and returns the updated GUI object.
     */
    public GUIBLEDevice updateWith(BLEDeviceInfoHolder freshInfoForOldDevice);
    public int getRSSI();
    public void setConnectingStartTime(DateTime connectingStartTime);
    public long getLastUpdateTime();
    public LoggerType getLoggerType();
    public String getOriginalDeviceName(String defaultName);
}
