package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

/**
 * Parses a 7-byte B6 answer. Any other length adds an error.
 */
public class B6Parser {

    public BlueDANCommandGenericParserResult parse(byte[] data){
        BlueDANCommandGenericParserResult blueDANCommand_B6Result = new BlueDANCommandGenericParserResult();

        if(data.length == 7){
            String dataString = HexAsciiHelper.bytesToHex(data);

            //Now we have a string right. Now let's do the parsing.

            //retrieve serial number
            blueDANCommand_B6Result.setSerialNumber(dataString.substring(0, 6));

            //retrieve confirmation value
            blueDANCommand_B6Result.setConfirmationValue(dataString.substring(6, 8));

            //retrieve battery level
            blueDANCommand_B6Result.setBatteryState(0x0FF & data[4]);

            //CRC check
            blueDANCommand_B6Result.setWasCRCCheckOK(CRC.checkCRCInData(data));
            if(!blueDANCommand_B6Result.wasCRCCheckSuccessful()){
                blueDANCommand_B6Result.addError("CRC check failed! Data corrupt");
            }
        } else {
            //Data is wrong
            blueDANCommand_B6Result.addError("B6 Parser error: data length wrong. Should be 7 but was:" + data.length);
        }

        return blueDANCommand_B6Result;
    }


}
