/*
 * Keeps the list of devices shown to the user, one entry per serial number. Entries with a
 * negative RSSI are kept ahead of those with an RSSI of zero or above. include either refreshes a
 * matching entry in place through updateWith or adds the new object. When an entry's RSSI turns
 * negative, include moves it into the negative block.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GUIBLEDeviceInfoList {

    private static final String TAG = GUIBLEDeviceInfoList.class.getSimpleName();
    private List<BLEDeviceInfoHolder> bleDeviceInfos = new ArrayList<>();

    public GUIBLEDeviceInfoList() {
    }

    /**
     * Matches on serial number, so every stored entry needs a non-null one. A new entry with RSSI
     * >= 0 goes to the end, and a negative one goes just before the first entry with RSSI >= 0.
     */
    public void include(BLEDeviceInfoHolder otherDevice) {
        if (otherDevice != null) {

            boolean foundDevice = false;
            BLEDeviceInfoHolder matchingDevice;

            for (int i = 0; i < bleDeviceInfos.size(); i++) {

                if (bleDeviceInfos.get(i).getSerialNumber().equals(otherDevice.getSerialNumber())) {

                    matchingDevice = bleDeviceInfos.get(i);

                    // The move happens before updateWith, while the stored RSSI is still >= 0. The
                    // loop breaks right afterwards, so the shifted indices are never reused.
                    if (hasScanStateChanged(matchingDevice, otherDevice))
                        includeAtEndOfScannedDevices(matchingDevice, i);

                    matchingDevice.updateWith(otherDevice);
                    foundDevice = true;
                    break;
                }
            }

            if (!foundDevice) {
                if (otherDevice.getRSSI() >= 0) {
                    bleDeviceInfos.add(otherDevice);
                } else {
                    includeAtEndOfScannedDevices(otherDevice, -1);
                }
            }
        }
    }

    /**
     * Inserts before the first entry with RSSI >= 0, or appends if there is none. When deviceIndex
     * is set, the old copy is removed, one place further along if the insert shifted it. Example:
     * [A -50, B 5, C 7] with C at 2 inserts at 1 to give [A, C, B, C], then remove(3) gives [A, C,
     * B].
     */
    private void includeAtEndOfScannedDevices(BLEDeviceInfoHolder device, int deviceIndex) {

        boolean inputAdded = false;

        for (int i = 0; i < bleDeviceInfos.size(); i++) {

            if (bleDeviceInfos.get(i).getRSSI() < 0)
                continue;

            bleDeviceInfos.add(i, device);

            if (deviceIndex >= 0) {
                if (i > deviceIndex) {
                    bleDeviceInfos.remove(deviceIndex);
                } else {
                    bleDeviceInfos.remove(deviceIndex + 1);
                }
            }
            inputAdded = true;
            break;
        }

        if (!inputAdded)
            bleDeviceInfos.add(device);
    }

    private boolean hasScanStateChanged(BLEDeviceInfoHolder matchingDevice, BLEDeviceInfoHolder otherDevice) {
        return matchingDevice.getRSSI() >= 0 && otherDevice.getRSSI() < 0;
    }

    public int count() {
        return bleDeviceInfos.size();
    }

    public List<BLEDeviceInfoHolder> getAll() {
        // Returns the backing list itself, so changes made through it change this list.
        return bleDeviceInfos;
    }

    public BLEDeviceInfoHolder getBLEDeviceInfo(int position) {
        if (position >= 0 && position < bleDeviceInfos.size())
            return bleDeviceInfos.get(position);
        return null;
    }

    /**
     * Scans the whole list and returns the last match. Returns null when nothing matches or
     * serialNumber is null; the null case also logs a warning.
     */
    public BLEDeviceInfoHolder findDevice(String serialNumber) {
        BLEDeviceInfoHolder deviceWhichWeWantToConnecTo = null;
        if (bleDeviceInfos != null && serialNumber != null) {
            for (BLEDeviceInfoHolder bleDeviceInfo : bleDeviceInfos) {
                if (bleDeviceInfo.getSerialNumber().equals(serialNumber)) {
                    deviceWhichWeWantToConnecTo = bleDeviceInfo;
                }
            }
        } else {
            if (bleDeviceInfos == null) {
                Log.w(TAG, "bleDeviceInfos null");
            } else {
                Log.w(TAG, "deviceWhichWeWantToConnecTo null");
            }
        }
        return deviceWhichWeWantToConnecTo;
    }
}
