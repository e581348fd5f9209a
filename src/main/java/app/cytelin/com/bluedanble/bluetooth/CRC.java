package app.cytelin.com.bluedanble.bluetooth;

import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;

/**
 * CRC-16 with polynomial 0x1021. It is used both to append to outgoing frames and to check
 * received data.
 */
public class CRC {

    private static final String TAG = CRC.class.getSimpleName();
    public static final int polynomial = 0x1021;

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0, processed bit by bit (MSB first).
     */
    public static int calc(byte[] bytes) {
        int crc = 0; // initial value
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                // Bit 15 is read before the shift; higher bits pile up in the int and are masked
                // off only once at the end.
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        crc &= 0xffff;
        return crc;
    }

    public static byte[] calcInBytes(byte[] bytes) {
        byte result[] = new byte[2];
        int resultInt = calc(bytes);
        result[0] = (byte) (resultInt >> 8); // high order byte
        result[1] = (byte) (resultInt);     // low order byte
        return result;
    }

    /**
     * The data must hold at least two bytes; the CRC is expected high byte first in the last two.
     */
    public static boolean checkCRCInData(byte[] data) {
        //last 2 bytes are CRC value
        int receivedCRC = ByteManipulator.convert2BytesToInt(data[data.length-2], data[data.length-1]);
        //reduce to remove CRC values
        byte[] data2 = new byte[data.length-2];
        System.arraycopy(data, 0, data2, 0, data.length-2);
        int calcedCRC = calc(data2);
        Log.v(TAG, "isComplete calcedCRC:" + calcedCRC + "vs. receivedCRC" + receivedCRC);
        return calcedCRC == receivedCRC;
    }
}
