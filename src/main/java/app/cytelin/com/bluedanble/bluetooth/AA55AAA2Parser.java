package app.cytelin.com.bluedanble.bluetooth;

import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;

/**
 * Parser for data returned from sending 0xAA55AAA2.
 */
public class AA55AAA2Parser {
    private final int EXPECTED_BYTE_COUNT = 9;

    /**
     * Parses the data received from sending AA55AAA2 and stores the information in a {@link SpecialStatusInformation}
     * object (which is stored in the returned object).
     * @param data the data, expected to be EXPECTED_BYTE_COUNT bytes long
     * @return the parser result
     */
    public BlueDANCommandGenericParserResult parse(byte[] data) {
        BlueDANCommandGenericParserResult result = new BlueDANCommandGenericParserResult();

        // On a length mismatch, no fields are set and no CRC check is done; only the error is
        // recorded.
        if (data.length == EXPECTED_BYTE_COUNT) {
            String hexData = HexAsciiHelper.bytesToHex(data);

            result.setSerialNumber(hexData.substring(0, 6));

            SpecialStatusInformation specialStatusInformation = new SpecialStatusInformation();
            // Masking with 0xFF keeps byte values above 127 from turning negative, so the range
            // stays 0 to 255.
            specialStatusInformation.setSizeOfEPROMinKBytes(data[3] & 0xFF);
            specialStatusInformation.setVersionNumberOfFirmware(extractVersionNumber(data));
            specialStatusInformation.setLoeschByte(data[5] & 0xFF);

            specialStatusInformation.setTimeBase(data[6] & 0xFF);

            result.setSpecialStatusInformation(specialStatusInformation);
            // A CRC failure is stored but, unlike the other parsers, is not added as an error.
            result.setWasCRCCheckOK(CRC.checkCRCInData(data));
        } else {
            result.addError("AA55AAA2 Parser error: data length wrong. Should be " + EXPECTED_BYTE_COUNT + " but was:" + data.length);
        }

        return result;
    }

    /**
     * Byte 4 is formatted as hex text, and its first two characters become major.minor, so 0x21
     * gives "2.1". Shorter text gets ".0", and empty text gives "0".
     */
    @NonNull
    private String extractVersionNumber(byte[] data) {
        String versionNumberOfFirmware = HexAsciiHelper.bytesToHexSpaced(data, 4, 1);
        if (versionNumberOfFirmware.length() > 0) {
            if (versionNumberOfFirmware.length() >= 2) {
                versionNumberOfFirmware = versionNumberOfFirmware.charAt(0) + "." + versionNumberOfFirmware.charAt(1);
            } else {
                versionNumberOfFirmware = versionNumberOfFirmware.charAt(0) + ".0";
            }
        } else {
            versionNumberOfFirmware = "0";
        }
        return versionNumberOfFirmware;
    }
}
