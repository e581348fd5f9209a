package app.cytelin.com.bluedanble.bluetooth;

/**
 * Decides whether the bytes collected so far form a whole answer to a command. It tests length
 * and shape only; the parsers check the CRC.
 */
public class ReceivedDataCompleteChecker {

    // answer lengths as the parsers expect them (A3Parser, ADParser, AA55AAA2Parser, B6Parser,
    // B012EParser)
    private static final int A3_AD_BYTE_COUNT = 22;
    private static final int AA55AAA2_BYTE_COUNT = 9;
    private static final int B6_BYTE_COUNT = 7;
    private static final int ACK_BYTE_COUNT = 6;
    // an AF answer is a run of lines of 8 data bytes, 2 address bytes and 2 CRC bytes
    private static final int AF_LINE_LENGTH = 12;

    /**
     * NONE and UNKNOWN are never complete, so a buffer held for them is never parsed.
     */
    public static boolean isComplete(byte[] data, BlueDANCommand cmd) {
        int len = data.length;
        switch (cmd) {
            case B7:
                // text answer "$MW0;...\n"; the leading '$' keeps binary answers out
                return len >= 2 && data[0] == '$' && data[len - 1] == 0x0A;
            case A3:
            case AD:
                // Longer buffers count as complete too.
                return len >= A3_AD_BYTE_COUNT;
            case AA55AAA2:
                return len >= AA55AAA2_BYTE_COUNT;
            case B6:
                return len >= B6_BYTE_COUNT;
            case B0:
            case B1:
            case B2:
            case BE:
                return len >= ACK_BYTE_COUNT;
            case AF:
                // the logger ends the read-out with a line whose address is FF FF
                return len > 0 && len % AF_LINE_LENGTH == 0
                        && data[len - 4] == (byte) 0xFF && data[len - 3] == (byte) 0xFF;
            default:
                return false;
        }
    }
}
