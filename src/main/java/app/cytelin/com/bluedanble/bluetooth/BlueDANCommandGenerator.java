/*
 * Builds command frames for the data logger from values in an Android Bundle. generate picks a
 * builder for each command. Most builders start the frame with three bytes taken from the device
 * serial number and a fourth byte naming the command, then add fields for that command, and return
 * null when required input is missing. generate passes any non-null frame to getDataWithCRC, which
 * appends the two-byte CRC from CRC.calcInBytes. The class holds no state and all its methods are
 * static.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.os.Bundle;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.remote_service.MessageKey;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.joda.time.DateTime;

public class BlueDANCommandGenerator {
    private final static String TAG = BlueDANCommandGenerator.class.getSimpleName();
    public static byte[] generate(BlueDANCommand command, Bundle bundle) {
        byte[] data = null;
        switch (command){
            case B7: {
                // The serial number string and the command's name are joined and hex-decoded as
                // one string, so the frame is the serial bytes followed by the command bytes, with
                // no separate check of the serial number.
                data = HexAsciiHelper.hexToBytes(bundle.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString()) + command.toString());
            }
            break;
            case A3: {
                data = HexAsciiHelper.hexToBytes(bundle.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString()) + command.toString());
            }
            break;
            case AA55AAA2: {
                // Only the command's own name is hex-decoded; no serial number or other Bundle
                // value goes into this frame.
                data = HexAsciiHelper.hexToBytes(command.toString());
            }
            break;
            case B0: {
                data = generateB0(bundle);
            }
            break;
            case B1: {
                data = generateB1(bundle);
            }
            break;
            case B2: {
                data = generateB2(bundle);
            }
            break;
            case B6: {
                data = generateB6(bundle);
            }
            break;
            case BE: {
                data = generateBE(bundle);
            }
            break;
            case AD: {
                data = generateAD(bundle);
            }
            break;
            case AF: {
                data = generateAF(bundle);
            }
            break;
        }
        // Every frame leaves here with its CRC appended. A generator that returns null on error,
        // or a command without a case, gives no frame: null.
        return data == null ? null : getDataWithCRC(data);
    }

    /**
     * The 14-byte layout is serial (0-2), command (3), eight bytes copied from BYTE_ARRAY (4-11),
     * block address (12) and word address (13). A missing BYTE_ARRAY makes the result null. Only
     * the first eight bytes of the array are used, and an array shorter than eight makes arraycopy
     * throw.
     */
    private static byte[] generateBE(Bundle bundle) {
        boolean hadError = false;
        byte[] buffer = new byte[14];
        hadError = setSerialNumber(bundle, buffer);
        buffer[3] = HexAsciiHelper.hexStringToByte("BE");
        {
            byte[] data = bundle.getByteArray(MessageKey.BYTE_ARRAY.toString());
            if (data != null) {
                System.arraycopy(data,0,buffer,4,8);
            } else {
                hadError = true;
            }
        }
        // Bundle.getByte returns 0 for a missing key, so absent addresses are sent as 0 and are
        // not reported as errors.
        buffer[12] = bundle.getByte(MessageKey.BLOCK_ADDRESS.toString());
        buffer[13] = bundle.getByte(MessageKey.WORD_ADDRESS.toString());
        Log.e(TAG, "raw="+ Arrays.toString(buffer));
        return hadError ? null: buffer;
    }

    private static byte[] generateAD(Bundle bundle) {
        boolean hadError = false;
        byte[] buffer = new byte[6];
        hadError = setSerialNumber(bundle, buffer);
        buffer[3] = HexAsciiHelper.hexStringToByte("AD");
        buffer[4] = bundle.getByte(MessageKey.BLOCK_ADDRESS.toString());
        buffer[5] = bundle.getByte(MessageKey.WORD_ADDRESS.toString());
        return hadError ? null: buffer;
    }

    /**
     * Returns true when the serial number is missing, the opposite sense of a success flag. The
     * first six characters are read as three two-character hex pairs into buffer[0..2], so a
     * serial beginning "0A1B2C" yields the pairs "0A", "1B" and "2C". A string shorter than six
     * characters makes substring throw.
     */
    private static boolean setSerialNumber(Bundle bundle, byte[] buffer) {
        boolean hadError;
        String serialNumber = bundle.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
        if (serialNumber != null) {
            hadError = false;
            buffer[0] = HexAsciiHelper.hexStringToByte(serialNumber.substring(0,2));
            buffer[1] = HexAsciiHelper.hexStringToByte(serialNumber.substring(2, 4));
            buffer[2] = HexAsciiHelper.hexStringToByte(serialNumber.substring(4, 6));
        } else {
            hadError = true;
        }
        return hadError;
    }

    /**
     * The 19-byte layout is serial, command, then the name in 15 bytes. A null name is treated as
     * empty, so only a missing serial number makes the result null.
     */
    private static byte[] generateB1(Bundle bundle) {
        String messreihenName = bundle.getString(MessageKey.MESSREIHEN_NAME.toString());
        if (messreihenName == null) {
            messreihenName = "";
        }
        boolean hadError = false;
        byte[] buffer = new byte[19];
        hadError = setSerialNumber(bundle, buffer);
        buffer[3] = HexAsciiHelper.hexStringToByte("B1");
        // The name is trimmed and then cut to 15 characters. For example, "  Test  " becomes
        // "Test", and the next line pads it with 11 spaces to exactly 15 characters.
        messreihenName = messreihenName.trim();
        if (messreihenName.length()>15){
            messreihenName = messreihenName.substring(0,15);
        }
        // A new char array is filled with '\0', which replace turns into spaces, so its length is
        // exactly the padding needed.
        final String noErrorString = messreihenName + new String(new char[15- messreihenName.length()]).replace('\0', ' ');
        // US-ASCII gives one byte per character and replaces characters it cannot map, so
        // namebytes always holds the 15 bytes the copy needs.
        byte[] namebytes = noErrorString.getBytes(Charset.forName("US-ASCII"));
        System.arraycopy(namebytes, 0, buffer, 4, 15);

        return hadError ? null: buffer;
    }

    private static byte[] generateB2(Bundle bundle) {
        boolean hadError = false;
        byte[] buffer = new byte[5];
        hadError = setSerialNumber(bundle, buffer);
        buffer[3] = HexAsciiHelper.hexStringToByte("B2");
        // A missing mode key reads as 0 from Bundle.getByte and is sent without an error.
        buffer[4] = bundle.getByte(MessageKey.BETRIEBSMODUS.toString());
        return hadError ? null: buffer;
    }

    private static byte[] generateB6(Bundle bundle) {
        boolean hadError = false;
        byte[] buffer = new byte[4];
        hadError = setSerialNumber(bundle, buffer);
        buffer[3] = HexAsciiHelper.hexStringToByte("B6");
        return hadError ? null: buffer;

    }

    private static byte[] generateAF(Bundle bundle) {
        boolean hadError = false;
        byte[] buffer = new byte[4];
        hadError = setSerialNumber(bundle, buffer);
        buffer[3] = HexAsciiHelper.hexStringToByte("AF");
        return hadError ? null: buffer;

    }

    /**
     * The 17-byte layout is serial (0-2), command (3), start time as six one-byte fields (4-9),
     * delay time in three bytes (10-12) and sample rate in three bytes (13-15). Byte 16 is never
     * written and stays 0.
     */
    private static byte[] generateB0(Bundle bundle) {
        boolean hadErrors = false;
        byte[] buffer = new byte[17];
        hadErrors = setSerialNumber(bundle, buffer);
        buffer[3] = HexAsciiHelper.hexStringToByte("B0");
        // Bundle.getLong returns 0 for a missing key, so an absent or zero start time fails the
        // check below and makes the result null.
        DateTime startTime = new DateTime(bundle.getLong(MessageKey.START_TIME.toString()));
        if (startTime.getMillis() > 0) {
            // The decimal digits of each field are passed as hex text. For example, day 25 becomes
            // "25", and for the year 2024 getYearOfCentury gives 24, so "24" is passed.
            buffer[4] = HexAsciiHelper.hexStringToByte("" + startTime.getDayOfMonth());
            buffer[5] = HexAsciiHelper.hexStringToByte("" + startTime.getMonthOfYear());
            buffer[6] = HexAsciiHelper.hexStringToByte("" + startTime.getYearOfCentury());
            buffer[7] = HexAsciiHelper.hexStringToByte("" + startTime.getHourOfDay());
            buffer[8] = HexAsciiHelper.hexStringToByte("" + startTime.getMinuteOfHour());
            buffer[9] = HexAsciiHelper.hexStringToByte("" + startTime.getSecondOfMinute());

        } else {
            hadErrors = true;
        }

        // Missing keys read as 0 from Bundle.getInt and are encoded without an error.
        int verzoegerungsZeit = bundle.getInt(MessageKey.VERZOEGERUNGSZEIT.toString());
        addThreeBytesTime(buffer, 10, verzoegerungsZeit);

        int abtastRate = bundle.getInt(MessageKey.ABTASTRATE.toString());
        addThreeBytesTime(buffer, 13, abtastRate);

        return hadErrors ? null: buffer;
    }

    /**
     * Writes the low three bytes of value + 0x10100, big-endian, into buffer[offset..offset+2].
     * Example: 60 + 0x10100 = 0x1013C, putInt gives 00 01 01 3C, and 01 01 3C is written. Any bits
     * above the low 24 bits of the sum are dropped.
     */
    private static void addThreeBytesTime(byte[] buffer, int offset, int value) {
        value += 0x10100; //add 0x10100, then take the 3 low-order bytes
        ByteBuffer b = ByteBuffer.allocate(4);
        byte[] result = b.putInt(value).array();
        buffer[offset] = result[1];
        buffer[offset+1] = result[2];
        buffer[offset+2] = result[3];
    }

    /**
     * Returns a new array two bytes longer than data, ending with the CRC's high byte and then its
     * low byte. For example, a 4-byte frame becomes 6 bytes. The input array is not modified.
     */
    public static byte[] getDataWithCRC(byte[] data) {
        byte[] crc = CRC.calcInBytes(data);
        byte[] data2 = new byte[data.length + 2];
        System.arraycopy(data, 0, data2, 0, data.length);
        data2[data2.length-2] = crc[0];
        data2[data2.length-1] = crc[1];
        return data2;
    }
}
