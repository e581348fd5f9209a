package app.cytelin.com.bluedanble.Utilities;

/**
 * Conversions between bytes, hex text and plain ASCII text. Hex output is always uppercase, so a
 * serial number taken from a frame matches the one parsed from the device name.
 */
public class HexAsciiHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex characters per byte and no separator, e.g. 12 34 56 C3 gives "123456C3".
     */
    public static String bytesToHex(byte[] d) {
        char[] chars = new char[d.length * 2];
        for (int i = 0; i < d.length; i++) {
            // & 0x0F after the shift drops the sign bits. Without it, 0xC3 would give a negative
            // index.
            chars[i * 2] = HEX_DIGITS[(d[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[d[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The bytes from off as "%02X" joined by single spaces, so one byte gives exactly "21". The
     * range is cut at the end of the array, so a length running past it is allowed.
     */
    public static String bytesToHexSpaced(byte[] d, int off, int len) {
        // Math.min cuts a range that runs past the end; an off at or past the end gives an empty
        // string.
        int end = Math.min(off + len, d.length);
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < end; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(d[i] >> 4) & 0x0F]).append(HEX_DIGITS[d[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Returns the bytes as text if they are printable ASCII (0x20 to 0x7E), optionally followed by
     * 0x00 bytes, which are dropped. Any other byte, e.g. 0xFF of an unwritten EEPROM cell, gives
     * null.
     */
    public static String bytesToAsciiMaybe(byte[] d) {
        return bytesToAsciiMaybe(d, 0, d.length);
    }

    /**
     * Same rule as bytesToAsciiMaybe(byte[]) on the range from off; the range is cut at the end of
     * the array.
     */
    public static String bytesToAsciiMaybe(byte[] d, int off, int len) {
        int end = Math.min(off + len, d.length);
        StringBuilder sb = new StringBuilder();
        boolean zeroSeen = false;
        for (int i = off; i < end; i++) {
            int b = d[i] & 0xFF;
            // After the first 0x00 only further zeros are allowed, so "AB" 00 00 gives "AB" and
            // "AB" 00 "C" gives null. An all-zero or empty range gives an empty string, not null.
            if (b == 0x00) {
                zeroSeen = true;
            } else if (b >= 0x20 && b <= 0x7E && !zeroSeen) {
                sb.append((char) b);
            } else {
                // not printable, or text after the trailing zeros
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Two hex digits per byte, spaces are skipped: "4A01F3B7" gives 4A 01 F3 B7.
     */
    public static byte[] hexToBytes(String hex) {
        String digits = hex.replace(" ", "");
        // The length is halved with truncation, so with an odd number of digits the last one is
        // dropped. Any non-hex character throws NumberFormatException.
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Parses 1 or 2 hex digits into a byte, values from 0x80 included ("B1" gives (byte) 0xB1).
     */
    public static byte hexStringToByte(String s) {
        // The cast keeps only the low 8 bits, so "B1" becomes -79 as a Java byte. Non-hex text
        // throws NumberFormatException.
        return (byte) Integer.parseInt(s, 16);
    }

    public static int hexStringToInt(String s) {
        // Non-hex text throws NumberFormatException.
        return Integer.parseInt(s, 16);
    }

    /**
     * Display form of a value, e.g. 255 gives "0xFF".
     */
    public static String convertIntToHexRep(int v) {
        // %02X pads only to two digits, so 5 gives "0x05" and 4096 gives "0x1000".
        return String.format("0x%02X", v);
    }
}
