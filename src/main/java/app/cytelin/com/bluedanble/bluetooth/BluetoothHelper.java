package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothDevice;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

/**
 * Helpers around scanned Bluetooth devices.
 */
public class BluetoothHelper {

    /**
     * The display text with name, MAC, RSSI and the parsed scan record, as GUIBLEDevice builds it.
     */
    public static String getDeviceInfoText(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // getName() can return null when the device has no known name; it is passed on unchanged.
        return GUIBLEDevice.getDeviceInfoText(device.getName(), device.getAddress(), rssi, scanRecord);
    }
}
