package app.cytelin.com.bluedanble.bluetooth;

import java.util.Locale;

/**
 * Takes the serial number from an advertised name of the form "TYPE-SERIAL", e.g. "4A01F3" from
 * "CLIMA-4A01F3".
 */
public class SerialNumberParser {

    /**
     * The serial is the frame prefix and a database key, so it is returned in uppercase like
     * HexAsciiHelper.bytesToHex.
     *
     * @return the 6 hex digits after the '-' in uppercase, or null if the name has no such serial
     */
    public static String parse(String bleName) {
        // bleName must not be null. Only the first '-' counts: "A-B-4A01F3" leaves "B-4A01F3",
        // which fails the check.
        int dashIndex = bleName.indexOf('-');
        if (dashIndex < 0) {
            return null;
        }
        String serial = bleName.substring(dashIndex + 1);
        if (!serial.matches("[0-9A-Fa-f]{6}")) {
            return null;
        }
        // Locale.US keeps the result the same whatever the device locale.
        return serial.toUpperCase(Locale.US);
    }
}
