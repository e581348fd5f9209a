package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothDevice;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

/**
 * An interface encapsulating a Android BLE device
 * The interface can be used by the gui to read BLE device related information
 *
 */
public interface IEsysBluetoothDevice {

    /**
     * Returns the device information as a String
     *
     * @return the device information as a String
     */
    String getInfo();

    /**
     * Returns the name of the BLE device
     *
     * @return the name of the BLE device
     */
    String getName();

    /**
     * Returns the alias name of the device which will be seen by the user
     *
     * @return the alias name of the device which will be seen by the user
     */
    String getAliasName();

    /**
     * Sets the alias name (GUI only name)
     *
     * @param aliasName the alias name
     */
    void setAliasName(String aliasName);

    /**
     * Returns the MAC address of the BLE device
     *
     * @return the MAC address of the BLE device
     */
    String getDeviceID();

    /**
     * Returns the signal strength (RSSI) of the device
     *
     * @return the signal strength (RSSI) of the device
     */
    int getRSSI();

    /**
     * Returns the BLE device
     *
     * @return the BLE device
     */
    BluetoothDevice getDevice();

    /**
     * Returns the scan record of the BLE device
     *
     * @return the scan record of the BLE device
     */
    byte[] getScanRecord();

    /**
     * Gets the serial number of the BLE device
     *
     * @return the serial number of the BLE device
     */
    String getSerialNumber();

    /**
     * Gets the type of the device
     *
     * @return the type of the device
     */
    LoggerType getType();

    /**
     * Sets the serial number of the BLE device
     *
     * @param serialNumber the new serial number of the BLE device
     */
    void setSerialNumber(String serialNumber);

    /**
     * Gets the last update time of the device (most recent contact time)
     *
     * @return the last update time of the device (most recent contact time)
     */
    long getLastUpdateTime();


    /**
     * Returns an info holder for the GUI holding the necessary information for the GUI
     *
     * @return an info holder for the GUI holding the necessary information for the GUI
     */
    GUIBLEDevice getBLEDeviceInfoHolder();

    /**
     * Updates the current device information with the current one
     *
     * @param device the device holding the new information to update this device instance
     */
    void update(EsysBluetoothDevice device);

    /**
     * Updated the current device information with the current one
     * @param device the device read during scanning
     * @param copyAliasName if true the alias name is taken over from the given device
     */
    void update(EsysBluetoothDevice device, boolean copyAliasName);
}
