/*
 * Sends a GUIBLEDevice through an Android Parcel and its CREATOR, then checks that serial, MAC,
 * alias, info text and toString survive, with and without a scan record or logger type.
 */
package app.cytelin.com.bluedanble.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A device handed between screens in a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class GUIBLEDeviceTest {

    private static GUIBLEDevice parcelled(GUIBLEDevice device) {
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // The read must start at the front; after writeToParcel, the position sits at the end of
        // the data.
        parcel.setDataPosition(0);
        GUIBLEDevice result = GUIBLEDevice.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been read out of it.
        parcel.recycle();
        return result;
    }

    @Test
    public void parcelsADeviceWithoutScanRecord() {
        // A null scan record is the case under test here.
        GUIBLEDevice device = new GUIBLEDevice("4A01F3", "C0:FF:EE:4A:01:F3", -60, null);
        device.setAliasName("Keller");
        GUIBLEDevice received = parcelled(device);
        assertEquals("4A01F3", received.getSerialNumber());
        assertEquals("C0:FF:EE:4A:01:F3", received.getMacAddress());
        assertEquals("Keller", received.getAliasName());
        assertEquals(device.getInfoText(), received.getInfoText());
    }

    @Test
    public void describesADeviceWithoutLoggerType() {
        GUIBLEDevice device = new GUIBLEDevice("4A01F3", "C0:FF:EE:4A:01:F3", -60, new byte[62]);
        // A null logger type must still give a toString that names the MAC address.
        device.setLoggerType(null);
        String text = parcelled(device).toString();
        assertTrue(text, text.contains("Mac: C0:FF:EE:4A:01:F3"));
    }
}
