/*
 * Reads the fifteen bytes that follow the first four of a message as ASCII and returns the trimmed
 * text, or an empty string when the helper returns null.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

import java.util.Map;

public class MessreihenNameParser {
    public static String parse(byte[] data, Map<String, Integer> sensorMap) {
        byte[] buffer = new byte[15];
        System.arraycopy(data, 4, buffer, 0, 15);

        String asString =  HexAsciiHelper.bytesToAsciiMaybe(buffer);
        if(asString!=null)
        return asString.trim();

        return "";
    }
}
