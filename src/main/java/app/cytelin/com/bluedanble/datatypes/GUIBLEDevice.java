/*
 * Holds one Bluetooth device's details for display: serial number, MAC, alias, RSSI, raw scan
 * record, info text, logger type and working state. It can be built from a Parcel, from an
 * IEsysBluetoothDevice, or from raw scan values; the raw-value path derives the info text first
 * and then the logger type from that text. updateWith refreshes an existing instance from newer
 * data, which lets GUIBLEDeviceInfoList keep one object per serial number. writeToParcel and the
 * Parcel constructor must keep the same field order. workingState and connectingStartTime are not
 * written, so an unparcelled device starts as NONE with no connecting start time.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.BlueDANTypeParser;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.BLEScanRecordParser;
import app.cytelin.com.bluedanble.bluetooth.DeviceNameGenerator;
import app.cytelin.com.bluedanble.bluetooth.IEsysBluetoothDevice;
import app.cytelin.com.bluedanble.models.BLEDeviceWorkingState;

import java.util.Arrays;

import org.joda.time.DateTime;

public class GUIBLEDevice implements BLEDeviceInfoHolder, Parcelable {

    private static final String TAG = GUIBLEDevice.class.getSimpleName();

    private DateTime connectingStartTime;
    private LoggerType loggerType;
    /**
     * Starts at NONE and changes only through setWorkingState; isConnecting and
     * isInConnectionRelatedState read it.
     */
    private BLEDeviceWorkingState workingState = BLEDeviceWorkingState.NONE;
    private String serialNumber;
    /**
     * Set only by setOriginalName or the Parcel constructor, and handed to DeviceNameGenerator in
     * getOriginalDeviceName.
     */
    private String originalName;
    private String macAddress;
    private String aliasName;
    private int rssi;
    private String infoText;
    private byte[] scanRecord;
    private long lastUpdateTime;
    private DeviceExtras deviceExtras;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The length read first sizes
     * the buffer that readByteArray fills, so the two methods must stay in step.
     */
    public GUIBLEDevice(Parcel parcel) {
        serialNumber = parcel.readString();
        macAddress = parcel.readString();
        aliasName = parcel.readString();
        rssi = parcel.readInt();
        int scanRecordSize = parcel.readInt();
        scanRecord = new byte[scanRecordSize];
        parcel.readByteArray(scanRecord);
        infoText = parcel.readString();
        lastUpdateTime = parcel.readLong();
        loggerType = parcel.readParcelable(LoggerType.class.getClassLoader());
        originalName = parcel.readString();
        deviceExtras = parcel.readParcelable(DeviceExtras.class.getClassLoader());
    }

    /**
     * Copies the details from the esys device; originalName and deviceExtras stay null. A null
     * argument throws IllegalArgumentException before any field is set.
     */
    public GUIBLEDevice(IEsysBluetoothDevice esysDevice) throws IllegalArgumentException {
        if (esysDevice == null)
            throw new IllegalArgumentException();

        serialNumber = esysDevice.getDeviceID();
        macAddress = esysDevice.getDevice().getAddress();
        rssi = esysDevice.getRSSI();
        scanRecord = esysDevice.getScanRecord();
        infoText = esysDevice.getInfo();
        aliasName = esysDevice.getAliasName();
        lastUpdateTime = esysDevice.getLastUpdateTime();
        loggerType = esysDevice.getType();
    }

    public GUIBLEDevice(String serialNumber, String address, int rssi, byte[] scanRecord) {
        this.macAddress = address;
        this.serialNumber = serialNumber;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        // infoText must be built before the type is parsed, because the logger type is derived
        // from that text.
        this.infoText = getDeviceInfoText(serialNumber, address, rssi, scanRecord);
        this.loggerType = BlueDANTypeParser.parseType(this.infoText);
    }

    public String getInfo() {
        return infoText;
    }


    /**
     * Builds a multi-line summary and writes "-" for a null serial number or address. Example:
     * null, null, -60, null gives "Name: -\nMAC: -\nRSSI: -60\nScan Record is null". A non-null
     * record is appended directly after "Scan Record:", as BLEScanRecordParser renders it.
     */
    public static String getDeviceInfoText(String serialNumber, String address, int rssi, byte[] scanRecord) {
        String unknownValue = "-";
        String valueString = "";
        if (serialNumber == null) {
            serialNumber = unknownValue;
        }
        valueString += "Name: " + serialNumber + "\n";
        if (address == null) {
            address = unknownValue;
        }
        valueString += "MAC: " + address + "\n";
        valueString += "RSSI: " + rssi + "\n";
        if (scanRecord != null)
            valueString += "Scan Record:" + BLEScanRecordParser.parse(scanRecord);
        else
            valueString += "Scan Record is null";
        return valueString;
    }

    @Override
    public String getName() {
        return aliasName;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public int getRSSI() {
        return rssi;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public LoggerType getLoggerType() {
        return loggerType;
    }

    @Override
    public GUIBLEDevice updateWith(BLEDeviceInfoHolder other) {
        rssi = other.getRSSI();
        aliasName = other.getAliasName();
        lastUpdateTime = other.getLastUpdateTime();
        scanRecord = other.getScanRecord();
        infoText = other.getInfoText();
        serialNumber = other.getSerialNumber();
        loggerType = other.getLoggerType();
        return this;
    }

    @Override
    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String getInfoText() {
        return infoText;
    }

    @Override
    public void setWorkingState(BLEDeviceWorkingState workingState) {
        this.workingState = workingState;
    }

    @Override
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    public String getOriginalDeviceName(String defaultName) {
        // Builds the name through DeviceNameGenerator from originalName and loggerType, passing
        // defaultName along.
        return DeviceNameGenerator.create(originalName, loggerType, defaultName);
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serialNumber);
        dest.writeString(macAddress);
        dest.writeString(aliasName);
        dest.writeInt(rssi);
        // A missing scan record is written as an empty one, so it reads back as an empty array.
        byte[] scanRecordToWrite = scanRecord != null ? scanRecord : new byte[0];
        // The length goes first because the Parcel constructor needs it to allocate the array
        // before reading it.
        dest.writeInt(scanRecordToWrite.length);
        dest.writeByteArray(scanRecordToWrite);
        dest.writeString(infoText);
        dest.writeLong(lastUpdateTime);
        // loggerType and deviceExtras are written as nested Parcelables with their class recorded,
        // which readParcelable needs to rebuild them.
        dest.writeParcelable(loggerType, 0);
        dest.writeString(originalName);
        dest.writeParcelable(deviceExtras, 0);
    }

    public static final Parcelable.Creator<GUIBLEDevice> CREATOR = new Parcelable.Creator<GUIBLEDevice>() {
        @Override
        public GUIBLEDevice createFromParcel(Parcel source) {
            return new GUIBLEDevice(source);
        }

        @Override
        public GUIBLEDevice[] newArray(int size) {
            return new GUIBLEDevice[size];
        }
    };

    @Override
    public String toString() {
        // loggerType can be null after the Parcel and updateWith paths; it then shows as "null".
        return "SN: " + serialNumber + "OriginalName: " + originalName + " AliasName: " + aliasName + "\nRssi: " + rssi + " Mac: " + macAddress + "\nExtraText: " + infoText + "\nUpdateDatum: " + TimeUtils.formatTimeForDB(lastUpdateTime) + "\nScanRecord: " + Arrays.toString(scanRecord) + " Status:" + workingState.toString() + " Type:" + loggerType;
    }

    public void setLoggerType(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public boolean isInConnectionRelatedState() {
        // True for CONNECTED or CONNECTING, and false for NONE and every other state.
        return (workingState == BLEDeviceWorkingState.CONNECTED || workingState == BLEDeviceWorkingState.CONNECTING);
    }

    public boolean isConnecting() {
        return workingState == BLEDeviceWorkingState.CONNECTING;
    }


    public DateTime getConnectingStartTime() {
        return connectingStartTime;
    }

    @Override
    public void setConnectingStartTime(DateTime connectingStartTime) {
        this.connectingStartTime = connectingStartTime;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public int getIconResource() {
        // Needs loggerType to be non-null; the icon comes from the logger type, not from this
        // device.
        return loggerType.getIconResource();
    }

    public DeviceExtras getDeviceExtras() {
        return deviceExtras;
    }

    public void setDeviceExtras(DeviceExtras deviceExtras) {
        this.deviceExtras = deviceExtras;
    }
}
