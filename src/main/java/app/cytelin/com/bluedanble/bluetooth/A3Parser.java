/*
 * Decodes a 22-byte A3 response into a generic parser result holding the serial number,
 * confirmation value, timestamp, delay, sampling interval, status bits, Betriebsmodus and an
 * EEPROM address, then records the CRC outcome. Any other length yields only an error and leaves
 * every field unset.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;
import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class A3Parser {


    public BlueDANCommandGenericParserResult parse(byte[] data) {
        BlueDANCommandGenericParserResult result = new BlueDANCommandGenericParserResult();

        if (data.length == 22
        ) {
            // Each byte becomes two hex characters, so byte n sits at characters 2n to 2n+2; bytes
            // 0-2 are the serial and byte 3 the confirmation value.
            String hexData = HexAsciiHelper.bytesToHex(data);
            result.setSerialNumber(hexData.substring(0, 6));
            result.setConfirmationValue(hexData.substring(6, 8));
            String day = hexData.substring(8, 10), month = hexData.substring(10, 12), year = hexData.substring(12, 14),
                    hour = hexData.substring(14, 16), minute = hexData.substring(16, 18),
                    second = hexData.substring(18, 20);
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yy HH:mm:ss");
            DateTime dateTime = null;
            try {
                // The hex digits of the date bytes are read as decimal digits, so byte 0x25 at
                // index 4 means day 25. An unparsable date leaves dateTime null with a warning
                // rather than an error.
                dateTime = DateTime.parse(day + "." + month + "." + year + " " + hour + ":" + minute + ":" + second, fmt);
            } catch (Exception e) {
                result.addWarning("Parser warning: date information not ok, skipping date. Data:" + day + "." + month + "." + year
                        + " " + hour + ":" + minute + ":" + second);
            }
            result.setDateTime(dateTime);

            result.setVerzoegerungsRate(parseVerzoergerungsrate(data));

            int abtastRateToUse;
            if (data[13] == (byte)255 && data[14] == (byte)255 && data[15] == (byte)255) {
                // 0xFFFFFF is taken as 1 second
                abtastRateToUse = 1;
            } else {
                abtastRateToUse = ByteManipulator.convertIRDAThreeByteToSeconds(data[13], data[14], data[15]);
            }

            result.setAbtastRate(abtastRateToUse);
            result.setStatusBits(data[16]);

            // set betriebsmodus to 1 in case it is 0xFF
            result.setBetriebsModus(data[17] != (byte)255 ? data[17]: (byte)1);

            // Bytes 18 and 19 together form the EEPROM address.
            result.setEpromAddress(ByteManipulator.convert2BytesToInt(data[18], data[19]));

            // A failed CRC adds an error but keeps the fields already decoded.
            result.setWasCRCCheckOK(CRC.checkCRCInData(data));
            if (!result.wasCRCCheckSuccessful()) {
                result.addError("CRC check failed! Data corrupt");
            }
        } else {
            result.addError("Parser error: data length wrong. Should be 22 but was:" + data.length);
        }

        return result;
    }

    /**
     * Reads bytes 10-12 as the delay in seconds; the all-0xFF marker maps to 0 before any
     * conversion.
     */
    private int parseVerzoergerungsrate(byte[] data) {
        if (data[10] == (byte) 255 && data[11] == (byte) 255 && data[12] == (byte) 255) {
            return 0;
        }
        int seconds = ByteManipulator.convertIRDAThreeByteToSeconds(data[10], data[11], data[12]);

        // values of 0xFFFFFF seconds or more are treated as no delay
        if (seconds < 16777215) {
            return seconds;
        } else {
            return 0;
        }
    }
}
