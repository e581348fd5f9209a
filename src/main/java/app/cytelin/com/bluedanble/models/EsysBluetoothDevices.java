/*
 * Keeps a pool of Bluetooth devices with one entry per device ID. include adds a device whose ID
 * is not yet present. Otherwise it passes the new data to the entry already stored, so that stored
 * object stays in the pool and references to it remain current.
 */
package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;
import app.cytelin.com.bluedanble.bluetooth.IEsysBluetoothDevice;

import java.util.ArrayList;

public class EsysBluetoothDevices
{
    private ArrayList<IEsysBluetoothDevice> devices = new ArrayList<>();


    /**
     * Fügt ein Device in den Devicepool ein, oder aktualisiert es, wenn das Gerät bereits in der Liste vorhanden ist
     */
    public void include(EsysBluetoothDevice device)
    {
        IEsysBluetoothDevice potentialDevice = find(device);
        if(potentialDevice == null)
        {
            devices.add(device);
        }
        else
        {
            potentialDevice.update(device,false);
        }
    }


    /**
     * Linear search that compares IDs with equals and returns the first match, or null when none
     * is found.
     */
    public IEsysBluetoothDevice find(IEsysBluetoothDevice device)
    {
        for (IEsysBluetoothDevice iEsysBluetoothDevice : devices)
        {
            if(iEsysBluetoothDevice.getDeviceID().equals(device.getDeviceID()))
            {
                return iEsysBluetoothDevice;
            }
        }
        return null;
    }

}
