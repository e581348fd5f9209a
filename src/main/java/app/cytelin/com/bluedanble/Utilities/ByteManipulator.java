package app.cytelin.com.bluedanble.Utilities;

/**
 * Byte helpers for the logger frames. All multi-byte values are big-endian (high byte first).
 */
public class ByteManipulator {

    /**
     * Returns a new array holding a, then b. A null a counts as empty.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            a = new byte[0];
        }
        // Only a is defaulted; a null b throws here.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Unsigned 16-bit value of two bytes, e.g. 0x0B 0xB8 gives 3000.
     */
    public static int convert2BytesToInt(byte hi, byte lo) {
        // Masking with 0xFF stops sign extension, so 0xB8 counts as 184, not -72.
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * The inverse of convert2BytesToInt, the same expression as CRC.calcInBytes: [0] is the high
     * byte, [1] the low byte. Bits above 16 are dropped.
     */
    public static byte[] convertIntTo2Bytes(int v) {
        byte result[] = new byte[2];
        // For example, 3000 gives 0x0B 0xB8.
        result[0] = (byte) (v >> 8); // high order byte
        result[1] = (byte) (v);     // low order byte
        return result;
    }

    /**
     * Decodes a 3-byte IRDA time in seconds: the 24-bit value minus 0x010100, the exact inverse of
     * BlueDANCommandGenerator.addThreeBytesTime. For example 01 01 3C gives 60 and 01 02 2C gives
     * 300. The unset marker FF FF FF is not special here; callers handle it.
     */
    public static int convertIRDAThreeByteToSeconds(byte hb, byte mb, byte lb) {
        int value = ((hb & 0xFF) << 16) | ((mb & 0xFF) << 8) | (lb & 0xFF);
        // FF FF FF is not special here and gives 16711423.
        return value - 0x010100;
    }
}
