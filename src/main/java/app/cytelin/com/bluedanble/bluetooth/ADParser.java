/*
 * Decodes a 22-byte AD response. After the serial number and confirmation value, it hands the data
 * to at most one sub-parser chosen by the caller, using the EEPROM layout for the logger type. It
 * stores that parser's output in the result before checking the CRC.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

import java.util.Map;

/**
 * Parser for AD response data.
 */
public class ADParser {

    /**
     * Selects which sub-parser interprets the payload; NONE decodes only the header and CRC.
     */
    public enum InfoToParseFor {
        LIMITS, MESSREIHEN_NAME, CALIBRATION, MAX_HEIGHT_BUCKET, NONE
    }

    public BlueDANCommandGenericParserResult parse(byte[] data, LoggerType loggerType
            , InfoToParseFor infoToParseFor, DeviceExtras deviceExtras) {
        Map<String, Integer> eepromMap = EEPROMMaps.getAdressValueMapping(loggerType);
        BlueDANCommandGenericParserResult result = new BlueDANCommandGenericParserResult();

        if (data.length == 22) {
            String hexData = HexAsciiHelper.bytesToHex(data);

            result.setSerialNumber(hexData.substring(0, 6));
            result.setConfirmationValue(hexData.substring(6, 8));

            switch (infoToParseFor) {
                case LIMITS:
                    // Calibration-aware limits parsing runs only when the logger type needs
                    // calibration data and extras were supplied; otherwise the plain overload
                    // runs, so a null deviceExtras never reaches the calibrated one.
                    if (loggerType.needsCalibrationData() && deviceExtras != null) {
                        result.setLimits(LimitsParser.parse(data, eepromMap, 4, deviceExtras));
                    } else {
                        result.setLimits(LimitsParser.parse(data, eepromMap, 4));
                    }
                    break;
                case MESSREIHEN_NAME:
                    result.setMessreihenName(MessreihenNameParser.parse(data, eepromMap));
                    break;
                case CALIBRATION:
                    result.setCalibration(CalibrationParser.parse(data, eepromMap));
                    break;
                case MAX_HEIGHT_BUCKET:
                    result.setExtraSpaceIntegerValue(MaxBucketHeightParser.parse(data, eepromMap));
                    break;
            }

            result.setWasCRCCheckOK(CRC.checkCRCInData(data));
            if (!result.wasCRCCheckSuccessful()) {
                result.addError("CRC check failed! Data corrupt");
            }
        } else {
            // On a wrong length nothing is parsed and no CRC result is recorded.
            result.addError("AD Parser error: data length wrong. Should be 22 but was:" + data.length);
        }
        return result;
    }
}
