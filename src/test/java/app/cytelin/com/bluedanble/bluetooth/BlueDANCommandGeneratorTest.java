/*
 * Checks that BlueDANCommandGenerator.generate turns a command and the Bundle the service receives
 * into the exact request bytes, with the expected frames written as hex for Frames.bytes. Each
 * case starts from serial() and adds only the keys that command reads. generate gives null when
 * the serial is missing or the command is NONE.
 */
package app.cytelin.com.bluedanble.bluetooth;

import static app.cytelin.com.bluedanble.bluetooth.Frames.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import app.cytelin.com.bluedanble.remote_service.MessageKey;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request frames of notes/protocol.md §2.1, built from the Bundles the service receives.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueDANCommandGeneratorTest {

    @Test
    public void buildsTheExampleRequestFrames() {
        // The serial string "123456" appears as the leading bytes 12 34 56, followed by the
        // command byte.
        assertFrame("12 34 56 B7 9C 8F", BlueDANCommand.B7, serial());
        assertFrame("12 34 56 A3 CE 3A", BlueDANCommand.A3, serial());
        assertFrame("12 34 56 B6 8C AE", BlueDANCommand.B6, serial());
        assertFrame("12 34 56 AF 0F B6", BlueDANCommand.AF, serial());
        // the only frame without the serial
        assertFrame("AA 55 AA A2 50 FE", BlueDANCommand.AA55AAA2, new Bundle());

        Bundle ad = serial();
        ad.putByte(MessageKey.BLOCK_ADDRESS.toString(), (byte) 0x00);
        ad.putByte(MessageKey.WORD_ADDRESS.toString(), (byte) 0x30);
        // Block address and word address follow the command byte in that order, 00 then 30.
        assertFrame("12 34 56 AD 00 30 8F 10", BlueDANCommand.AD, ad);

        Bundle b2 = serial();
        b2.putByte(MessageKey.BETRIEBSMODUS.toString(), (byte) 0x88);
        assertFrame("12 34 56 B2 88 22 40", BlueDANCommand.B2, b2);

        // name padded with spaces to 15 bytes
        Bundle b1 = serial();
        b1.putString(MessageKey.MESSREIHEN_NAME.toString(), " Test ");
        assertFrame("12 34 56 B1 54 65 73 74 20 20 20 20 20 20 20 20 20 20 20 CD 2A", BlueDANCommand.B1, b1);

        // start 07.03.25 09:05:30 local time as BCD, delay 0 and rate 60 s as value + 0x010100
        Bundle b0 = serial();
        b0.putLong(MessageKey.START_TIME.toString(), new DateTime(2025, 3, 7, 9, 5, 30).getMillis());
        b0.putInt(MessageKey.VERZOEGERUNGSZEIT.toString(), 0);
        b0.putInt(MessageKey.ABTASTRATE.toString(), 60);
        // Worked for the rate: 60 is 0x3C, and adding 0x010100 gives 01 01 3C; the zero delay
        // likewise gives 01 01 00.
        assertFrame("12 34 56 B0 07 03 25 09 05 30 01 01 00 01 01 3C 00 60 E7", BlueDANCommand.B0, b0);

        // TEMP limits 30.00 / -5.50 at 0x0040: the address follows the data
        Bundle be = serial();
        be.putByteArray(MessageKey.BYTE_ARRAY.toString(), bytes("0B B8 42 26 FF FF FF FF"));
        be.putByte(MessageKey.BLOCK_ADDRESS.toString(), (byte) 0x00);
        be.putByte(MessageKey.WORD_ADDRESS.toString(), (byte) 0x40);
        // The eight data bytes come right after BE, then block 00 and word 40.
        assertFrame("12 34 56 BE 0B B8 42 26 FF FF FF FF 00 40 27 87", BlueDANCommand.BE, be);
    }

    @Test
    public void givesNoFrameWithoutTheSerialOrForACommandWithoutOne() {
        // B6 needs no key besides the serial, so an empty Bundle isolates the missing-serial case.
        assertNull(BlueDANCommandGenerator.generate(BlueDANCommand.B6, new Bundle()));
        assertNull(BlueDANCommandGenerator.generate(BlueDANCommand.NONE, serial()));
    }

    private static Bundle serial() {
        Bundle bundle = new Bundle();
        bundle.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), "123456");
        return bundle;
    }

    private static void assertFrame(String expectedHex, BlueDANCommand command, Bundle bundle) {
        // The command name is the assertion message, so a failure names the frame that differs.
        assertArrayEquals(command.toString(), bytes(expectedHex), BlueDANCommandGenerator.generate(command, bundle));
    }
}
