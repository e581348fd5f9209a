/*
 * Turns an eight-byte block of a device message, starting at dataFrom, into a LimitsHolder with an
 * upper and a lower limit for up to two sensors. Bytes 0-1 and 2-3 hold the first sensor's upper
 * and lower raw values, and bytes 4-7 hold the second sensor's. Each pair is read by one of two
 * private helpers and divided by a scale divisor. The map-based overload takes the divisor from
 * sensorMap and reads signed values; the overload taking DeviceExtras takes it from there and
 * reads values without sign handling.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.Limit;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.Map;

public class LimitsParser {

    public static LimitsHolder parse(byte[] data, Map<String, Integer> sensorMap, int dataFrom) {
        LimitsHolder lh = new LimitsHolder();
        int sensorType;
        // The map must contain this key, since unboxing a missing entry throws a
        // NullPointerException; for example, a raw 253 with dividend 10 gives 25.3.
        int dividend = sensorMap.get("NachkommastellenDividend");
        // A sensor whose type key is absent is skipped, so the holder may come back with limits
        // for one sensor or for none.
        if(sensorMap.containsKey("GrenzwertSensorTyp1")) {
            sensorType = sensorMap.get("GrenzwertSensorTyp1");
            SensorType s = SensorType.fromInt(sensorType);
            int highlimit = parseLimitAtByte(data, dataFrom);
            double reallyHigh = highlimit / (double) dividend;
            lh.addValue(s, reallyHigh, Limit.LimitType.UPPER_LIMIT);


            double v2 = parseLimitAtByte(data, dataFrom+2) / (double) dividend;
            lh.addValue(s, v2, Limit.LimitType.LOWER_LIMIT);
        }
        if(sensorMap.containsKey("GrenzwertSensorTyp2")) {
            sensorType = sensorMap.get("GrenzwertSensorTyp2");
            SensorType s = SensorType.fromInt(sensorType);
            int highlimit = parseLimitAtByte(data, dataFrom+4) ;
            double reallyHigh = highlimit / (double) dividend;
            lh.addValue(s, reallyHigh, Limit.LimitType.UPPER_LIMIT);

            double v2 = parseLimitAtByte(data, dataFrom+6) / (double) dividend;
            lh.addValue(s, v2, Limit.LimitType.LOWER_LIMIT);
        }

        return lh;
    }

    private static int parseNonNegativeLimitAtByte(byte[] data, int dataFrom)
    {
        byte v1a = data[dataFrom];
        byte v1b = data[dataFrom+1];
        return ByteManipulator.convert2BytesToInt(v1a, v1b);
    }

    /**
     * Reads a signed limit: for a high byte of 0x41 and a low byte of 0x02, bit 0x40 is set,
     * subtracting 64 leaves 0x01, and the combined value is negated.
     */
    private static int parseLimitAtByte(byte[] data, int dataFrom)
    {
        byte value1auncorrected = data[dataFrom];
        byte value1b = data[dataFrom+1];
        // bit 0x40 of the high byte marks a negative value
        boolean isNegative = isNegativeValue(value1auncorrected);
        byte value1a = value1auncorrected;
        if(isNegative) {
            value1auncorrected = (byte)(value1auncorrected - 64);
            value1a = value1auncorrected;
        }

        int result = ByteManipulator.convert2BytesToInt(value1a, value1b);
        if(isNegative) result = result*(-1);

        return result;
    }

    /**
     * Takes an int, so a byte argument is widened with sign extension; masking with 0x40 gives the
     * same answer either way.
     */
    private static boolean isNegativeValue(int value1a)
    {
        int negativeValue = value1a & 0x40;

        return (negativeValue != 0);
    }

    public static LimitsHolder parse(byte[] data, Map<String, Integer> sensorMap, int dataFrom, DeviceExtras extras) {
        LimitsHolder lh = new LimitsHolder();
        int sensorType;
        // Here the divisor comes from the device extras instead of the map, and both byte pairs
        // are read without the sign-bit handling.
        int dividend = extras.getDivider();
        if(sensorMap.containsKey("GrenzwertSensorTyp1")) {
            sensorType = sensorMap.get("GrenzwertSensorTyp1");
            SensorType s = SensorType.fromInt(sensorType);
            int v1 = parseNonNegativeLimitAtByte(data, dataFrom);
            double v1a = v1 / (double) dividend;
            lh.addValue(s, v1a, Limit.LimitType.UPPER_LIMIT);

            int v2 = parseNonNegativeLimitAtByte(data, dataFrom+2);
            double v2a = v2 / (double) dividend;
            lh.addValue(s, v2a, Limit.LimitType.LOWER_LIMIT);
        }
        if(sensorMap.containsKey("GrenzwertSensorTyp2")) {
            sensorType = sensorMap.get("GrenzwertSensorTyp2");
            SensorType s = SensorType.fromInt(sensorType);
            int v1 = parseNonNegativeLimitAtByte(data, dataFrom+4);
            double v1a = v1 / (double) dividend;
            lh.addValue(s, v1a, Limit.LimitType.UPPER_LIMIT);

            int v2 = parseNonNegativeLimitAtByte(data, dataFrom+6);
            double v2a = v2 / (double) dividend;
            lh.addValue(s, v2a, Limit.LimitType.LOWER_LIMIT);
        }

        return lh;
    }
}
