/*
 * Delivers a single EsysBluetoothDevice found while scanning, so each event carries exactly one
 * device.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;

public class EventScannedDevice extends BaseTimedEvent{

    private EsysBluetoothDevice device;

    public EventScannedDevice(EsysBluetoothDevice device) {
        this.device = device;
    }

    public EsysBluetoothDevice getDevice() {
        return device;
    }
}
