/*
 * Turns a 6-byte reply into a serial number from the first three bytes as six hex digits, a
 * confirmation value from the fourth byte and a CRC flag.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

public class B012EParser {

    private static final int EXPECTED_BYTE_COUNT = 6;


    public BlueDANCommandGenericParserResult parse(byte[] data){
        BlueDANCommandGenericParserResult blueDANCommand_012EResult = new BlueDANCommandGenericParserResult();

        // Any other length returns a result with nothing set and no error added.
        if(data.length == EXPECTED_BYTE_COUNT){
            String dataString = HexAsciiHelper.bytesToHex(data);

            //Now we have a string right. Now let's do the parsing.

            //retrieve serial number
            blueDANCommand_012EResult.setSerialNumber(dataString.substring(0, 6));

            //retrieve confirmation value
            blueDANCommand_012EResult.setConfirmationValue(dataString.substring(6, 8));

            //CRC check
            blueDANCommand_012EResult.setWasCRCCheckOK(CRC.checkCRCInData(data));
        }


        return blueDANCommand_012EResult;
    }

    public enum InfoToParseFor {
        NONE,
        SET_LIMITS,
        SET_MAX_BUCKET_HEIGHT;
    }

}
