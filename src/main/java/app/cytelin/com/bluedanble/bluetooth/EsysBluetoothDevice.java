package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.BlueDANTypeParser;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

/**
 * A Parcelable representation of a BLE device
 * !!!!!!!!!!
 * Normally you want to use the IEsysBluetoothDevice interface rather than this class because
 * the interface can be used everywhere (Parcelables can be serialized easily).
 * !!!!!!!!!
 *
 */
public class EsysBluetoothDevice implements Parcelable, IEsysBluetoothDevice {

    private static final String TAG = "EsysBluetoothDevice";
    //needed for parcelables
    public static final Creator<IEsysBluetoothDevice> CREATOR = new Creator<IEsysBluetoothDevice>() {
        @Override
        public IEsysBluetoothDevice createFromParcel(Parcel in) {
            return new EsysBluetoothDevice(in);
        }

        @Override
        public IEsysBluetoothDevice[] newArray(int size) {
            return new IEsysBluetoothDevice[size];
        }
    };

    //the info text of the device
    private String infoText;
    //the BLE device itself
    private BluetoothDevice device;
    //the alias name of the device, which will be displayed in the GUI
    private String aliasName;
    //the scanrecord of o BLE device which contains some specific information
    private byte[] scanRecord;
    //the signal stregth
    private int rssi;
    //the last update time
    private long lastUpdateTime;
    //the serial number of our device
    private String serialNumber;
    //the type of our device
    private LoggerType type;

    /**
     * Creates a EsysBLEDevice
     *
     * @param device     the BLE device
     * @param rssi       the signal strength
     * @param scanRecord the scanrecord
     * @param firmWareNme the name of the firmware, used to create the alias name of the device
     */
    public EsysBluetoothDevice(BluetoothDevice device, int rssi, byte[] scanRecord, String firmWareNme) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        // Info text, serial number and type are all derived from the device at scan time and not
        // recomputed later.
        this.infoText = BluetoothHelper.getDeviceInfoText(device, rssi, scanRecord);
        this.serialNumber = SerialNumberParser.parse(device.getName());
        this.lastUpdateTime = TimeUtils.getTimeStampInMillis();
        // The type must be set before the alias is created, because the generator reads it.
        this.type = BlueDANTypeParser.parseType(device.getName());
        aliasName = DeviceNameGenerator.create(device.getName(), type, firmWareNme);
    }

    /**
     * Creates a EsysBLEDevice by reading the device information from a Parcel.
     *
     * @param in the input Parcel
     */
    public EsysBluetoothDevice(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; changing one side
        // without the other corrupts every field after it.
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.rssi = in.readInt();
        this.infoText = in.readString();
        this.aliasName = in.readString();
        // The array length is written separately so a buffer of the right size can be allocated
        // before readByteArray fills it.
        int length = in.readInt();
        this.scanRecord = new byte[length];
        in.readByteArray(this.scanRecord);
        this.lastUpdateTime = in.readLong();
        this.serialNumber = in.readString();
        this.type = in.readParcelable(LoggerType.class.getClassLoader());
    }

    /**
     * Implements Parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeParcelable(device, 0);
        dest.writeInt(rssi);
        dest.writeString(infoText);
        dest.writeString(this.aliasName);
        // scanRecord must not be null here, or length throws a NullPointerException.
        dest.writeInt(this.scanRecord.length);
        dest.writeByteArray(scanRecord);
        dest.writeLong(this.lastUpdateTime);
        dest.writeString(this.serialNumber);
        dest.writeParcelable(type, 0);
    }

    /**
     * Implements Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return The information text (i.e. device name, rssi, MAC address, etc.) of the device.
     */
    @Override
    public String getInfo() {
        return infoText;
    }

    /**
     * @return Name of the device.
     */
    @Override
    public String getName() {
        // Returns the name reported by the BluetoothDevice, not the alias.
        return device.getName();
    }

    /**
     * @return The alias name, the name to display in the gui
     */
    public String getAliasName() {
        return this.aliasName;
    }

    /**
     * @return The device ID (MAC address) of the device.
     */
    @Override
    public String getDeviceID() {
        return device.getAddress();
    }

    /**
     * Returns the scan record of the BLE device (see also Android documentation)
     *
     * @return the scan record of the BLE device (see also Android documentation)
     */
    @Override
    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Returns the time of last response (any type of package received from device) for the device.
     *
     * @return the time of last response (any type of package received from device) for the device.
     */
    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * @return RSSI value of the device.
     */
    @Override
    public int getRSSI() {
        return rssi;
    }

    /**
     * @return the BluetoothDevice object of the device
     */
    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns the seriale number of the device
     *
     * @return the seriale number of the device
     */
    @Override
    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Sets the serial number
     *
     * @param serialNumber the serial number
     */
    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Gets the type of the device
     *
     * @return the type of the device
     */
    @Override
    public LoggerType getType() {
        return this.type;
    }

    /**
     * Copies the information from update device
     *
     * @param update the update device from which this one will get the information
     */
    @Override
    public void update(EsysBluetoothDevice update) {
        // The default form always takes over the alias name too.
        update(update, true);
    }

    /**
     * Copies the information from update device
     *
     * @param update the update device from which this one will get the information
     * @param copyAliasName if true the alias name is taken over from the update device
     */
    @Override
    public void update(EsysBluetoothDevice update, boolean copyAliasName) {
        // The type is never copied, so it stays as parsed when this instance was created.
        this.device = update.device;
        this.rssi = update.rssi;
        // The array reference is shared with the update device, not copied.
        this.scanRecord = update.scanRecord;
        this.infoText = update.infoText;
        // Pass false to keep an alias the user has set.
        if (copyAliasName) {
            this.aliasName = update.aliasName;
        }
        // The time stamp is set to now instead of being taken from the update device.
        this.lastUpdateTime = TimeUtils.getTimeStampInMillis();
        this.serialNumber = update.serialNumber;
    }

    /**
     * Returns an info holder for the GUI holding the necessary information for the GUI
     *
     * @return an info holder for the GUI holding the necessary information for the GUI
     */
    @Override
    public GUIBLEDevice getBLEDeviceInfoHolder() {
        // The GUI holder is a new object filled from the current fields; later changes here do not
        // reach it.
        GUIBLEDevice result = new GUIBLEDevice(this.getSerialNumber(), this.device.getAddress(), this.rssi, this.scanRecord);
        result.setAliasName(this.getAliasName());
        result.setLoggerType(this.getType());
        result.setLastUpdateTime(this.getLastUpdateTime());
        result.setOriginalName(this.getName());
        return result;
    }

    /**
     * Sets the alias name of the device (a GUI only name)
     *
     * @param aliasName the new alias name, a GUI only name
     */
    @Override
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }
}
