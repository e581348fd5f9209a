package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;
import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.Calibration;

import java.util.Map;

/**
 * Checks and decodes a calibration record taken from a received frame; the frame must be at least
 * 18 bytes long.
 */
public class CalibrationParser {

    /**
     * checks and parses the calibration data
     * @return the parsed calibration, with its CRC and calibration flags set
     */
    public static Calibration parse(byte[] data, Map<String, Integer> sensorMap) {
        boolean crcOk;
        byte[] data2 = new byte[14];
        Calibration ADC = new Calibration();
        ADC.setCrcOk(false);
        ADC.setIsCalibrated(false);
        // Offsets 16 and 17 of the frame are the last two bytes of the 14-byte block copied from
        // offset 4, which is its CRC.
        if (       data[16] == (byte)0xff
            &&  data[17] == (byte)0xff) {
            //if last two values are 0xffff then it makes no sense to calculate a CRC
            //since ist a fail in every case
            crcOk = false;
            ADC.setCrcOk(false);
        } else {
            // The calibration block lies at frame offsets 4..17; its final two bytes are the CRC
            // that checkCRCInData expects.
            System.arraycopy(data, 4, data2, 0, 14);
            crcOk = CRC.checkCRCInData(data2);
            ADC.setCrcOk(crcOk);
        }
        if (crcOk) {
            // Inside the block: bytes 4-5 hold the minimum, 6-7 the maximum, 8 the number of
            // decimals ("Nachkomma") and 9-11 a three-character unit.
            int min = ByteManipulator.convert2BytesToInt(data2[4], data2[5]);
            ADC.setMessBereichMin(min);
            int max = ByteManipulator.convert2BytesToInt(data2[6], data2[7]);
            ADC.setMessBereichMax(max);
            int nachkomma = data2[8] & 0xff;
            ADC.setNachkommaStellen(nachkomma);
            byte[] data3 = new byte[3];
            System.arraycopy(data2, 9, data3, 0, 3);
            String unit = HexAsciiHelper.bytesToAsciiMaybe(data3);
            ADC.setUnit(unit);
            // The record counts as calibrated only when the CRC passes and the values are in range
            // with a unit present. Because an unsigned byte cannot exceed 255, the 256 bound is
            // never reached.
            if (min >= 0 && max <= 32767
                    && (nachkomma > 0 && nachkomma <= 256)
                    && unit != null && unit.length() > 0) {
                ADC.setIsCalibrated(true);
            }
        } else {
            ADC.setIsCalibrated(false);
        }
        return ADC;

    }
}
