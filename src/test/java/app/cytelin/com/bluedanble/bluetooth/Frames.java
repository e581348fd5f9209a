package app.cytelin.com.bluedanble.bluetooth;

import static org.junit.Assert.assertEquals;

import app.cytelin.com.bluedanble.datatypes.LastReceivedData;

import java.util.Arrays;

/**
 * Byte frames for the tests, written as hex like in notes/protocol.md.
 */
public final class Frames {

    /** protocol.md §4, the verified TEMP dump ("Keller 1"), as the logger sends it for AF. */
    public static final String AF_TEMP_DUMP =
            "07 03 25 09 05 30 01 01  00 00  27 CF\n" +
            "00 01 01 3C 01 86 FF FF  00 08  08 2B\n" +
            "4B 65 6C 6C 65 72 20 31  00 10  E9 FF\n" +
            "20 20 20 20 20 20 20 FF  00 18  DD C7\n" +
            "FF FF FF FF FF FF FF FF  00 20  7E B5\n" +
            "FF FF FF FF FF FF FF FF  00 28  FF BD\n" +
            "FF FF FF FF FF FF FF FF  00 30  6C 84\n" +
            "FF FF FF FF FF FF FF FF  00 38  ED 8C\n" +
            "0B B8 42 26 FF FF FF FF  00 40  ED 7A\n" +
            "FF FF FF FF FF FF FF FF  00 48  93 1B\n" +
            "08 5C 08 66 40 32 87 03  00 50  52 54\n" +
            "25 10 00 00 01 F4 FF FF  00 58  04 4E\n" +
            "FF FF FF FF FF FF FF FF  FF FF  47 D8\n";

    /** protocol.md §4, the verified CLIMA dump: 45.3 / 21.5 at 09:05:30, then 45.4 / -0.5. */
    public static final String AF_CLIMA_DUMP =
            "07 03 25 09 05 30 01 01  00 00  27 CF\n" +
            "00 01 01 3C 01 80 FF FF  00 08  C5 AE\n" +
            "4B 65 6C 6C 65 72 20 31  00 10  E9 FF\n" +
            "20 20 20 20 20 20 20 FF  00 18  DD C7\n" +
            "FF FF FF FF FF FF FF FF  00 20  7E B5\n" +
            "03 84 00 C8 01 F4 40 32  00 28  E4 E9\n" +
            "FF FF FF FF FF FF FF FF  00 30  6C 84\n" +
            "FF FF FF FF FF FF FF FF  00 38  ED 8C\n" +
            "FF FF FF FF FF FF FF FF  00 40  12 13\n" +
            "FF FF FF FF FF FF FF FF  00 48  93 1B\n" +
            "B0 05 09 07 03 25 01 C5  00 50  7A 6B\n" +
            "00 D7 01 C6 40 05 FF FF  00 58  84 A7\n" +
            "FF FF FF FF FF FF FF FF  00 60  36 71\n" +
            "FF FF FF FF FF FF FF FF  FF FF  47 D8\n";

    private Frames() {
    }

    /**
     * "12 34 56 C3" gives 12 34 56 C3; spaces and line breaks are skipped.
     */
    public static byte[] bytes(String hex) {
        // Every whitespace character is removed, so the double space between columns and the line
        // breaks in the dumps make no difference.
        String digits = hex.replaceAll("\\s", "");
        // With an odd digit count the last digit is dropped, because the length is floored.
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // The cast keeps the low eight bits, so "C3" (195) becomes the byte -61.
            result[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Receives a frame the way BLEWorkflowProcessor does: in notifications of pieceLength bytes,
     * appended to the held buffer, which must count as complete for cmd only after the last one.
     *
     * @return the reassembled buffer that BLEWorkflowProcessor would hand to the parser
     */
    static byte[] receive(BlueDANCommand cmd, byte[] frame, int pieceLength) {
        // Null until the first notification creates the buffer. An empty frame never enters the
        // loop, so the return below dereferences null; frame must hold at least one byte.
        LastReceivedData lastReceivedData = null;
        // pieceLength must be at least 1, or from never advances.
        for (int from = 0; from < frame.length; from += pieceLength) {
            // Only the last piece may be shorter: a 14-byte frame in pieces of 6 arrives as 6, 6
            // and 2 bytes.
            byte[] notification = Arrays.copyOfRange(frame, from, Math.min(from + pieceLength, frame.length));
            if (lastReceivedData == null) {
                lastReceivedData = new LastReceivedData(notification, 0L);
            } else {
                lastReceivedData.append(notification, 0L);
            }
            // Every earlier piece must leave the buffer incomplete and the last one must complete
            // it, so an early or late "complete" both fail.
            boolean lastPiece = from + pieceLength >= frame.length;
            assertEquals(cmd + " complete after " + (from + notification.length) + " bytes", lastPiece,
                    ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(), cmd));
        }
        return lastReceivedData.getData();
    }
}
