/*
 * Fills BLEDeviceListModel with one device, empties it, and checks that a device added after that
 * is listed at position 0 as the same instance.
 */
package app.cytelin.com.bluedanble.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

/**
 * The device list after it was emptied.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEDeviceListModelTest {

    @Test
    public void listsANewDeviceAfterTheListWasEmptied() {
        BLEDeviceListModel model = new BLEDeviceListModel();
        model.includeBLEDeviceInfo(new GUIBLEDevice("4A01F3", "C0:FF:EE:4A:01:F3", -60, new byte[62]));
        // Emptying must leave the count at 0 before the next device comes in.
        model.deleteAllBLEDeviceInfos();
        assertEquals(0, model.getBLEDeviceInfos().count());

        GUIBLEDevice device = new GUIBLEDevice("4A01F4", "C0:FF:EE:4A:01:F4", -70, new byte[62]);
        model.includeBLEDeviceInfo(device);
        assertEquals(1, model.getBLEDeviceInfos().count());
        // assertSame checks that the model keeps the given object, not a copy.
        assertSame(device, model.getBLEDeviceInfo(0));
    }
}
