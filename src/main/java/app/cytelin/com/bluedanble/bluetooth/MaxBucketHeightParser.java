package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.Utilities.ByteManipulator;

import java.util.Map;

public class MaxBucketHeightParser {
    /**
     * The height is taken from bytes 4 and 5 and is used only when the 2-byte field at 6 and 7 is
     * zero.
     */
    public static int parse(byte[] data, Map<String, Integer> sensorMap) {
        // fall back to a default height unless bytes 6 and 7 are zero
        if(data[6]!=0 || data[7]!=0) return BlueDANBLEApplication.MAX_SONA_LOG_BUCKET_HEIGHT_CM;

        return ByteManipulator.convert2BytesToInt(data[4], data[5]);
    }
}
