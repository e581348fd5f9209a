package app.cytelin.com.bluedanble.bluetooth;

import static org.junit.Assert.assertEquals;

import app.cytelin.com.bluedanble.datatypes.LastReceivedData;

import java.util.Arrays;

/**
 * Byte frames for the tests, written as hex like in notes/protocol.md.
 */
final class Frames {

    private Frames() {
    }

    /**
     * "12 34 56 C3" gives 12 34 56 C3; spaces and line breaks are skipped.
     */
    static byte[] bytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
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
        LastReceivedData lastReceivedData = null;
        for (int from = 0; from < frame.length; from += pieceLength) {
            byte[] notification = Arrays.copyOfRange(frame, from, Math.min(from + pieceLength, frame.length));
            if (lastReceivedData == null) {
                lastReceivedData = new LastReceivedData(notification, 0L);
            } else {
                lastReceivedData.append(notification, 0L);
            }
            boolean lastPiece = from + pieceLength >= frame.length;
            assertEquals(cmd + " complete after " + (from + notification.length) + " bytes", lastPiece,
                    ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(), cmd));
        }
        return lastReceivedData.getData();
    }
}
