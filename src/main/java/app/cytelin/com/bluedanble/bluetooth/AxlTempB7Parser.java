package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.ExtendedAscii;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;

/**
 * Parses the result of a B7 command sent to the BlueDan+ device.
 */
public class AxlTempB7Parser implements B7Parser {

    /**
     * Reset on each parse. parseAValue adds errors to it, so one parse at a time per instance.
     */
    private BlueDANCommand_B7_ParserResult result;

    /**
     * @param receivedData The data that should be parsed.
     *
     * @return An instance of {@link BlueDANCommand_B7_ParserResult} which contains the parse result
     */
    @Override
    public BlueDANCommand_B7_ParserResult parse(byte[] receivedData){
        //init
        result = new BlueDANCommand_B7_ParserResult();

        //first check
        if(receivedData != null) {
            //data is available

            //data must end with a line feed
            if(receivedData.length == 0 || receivedData[receivedData.length - 1] != 0x0A){
                result.addError("Parser error data not complete");
            }

            //convert to chars. Ascii and parse.
            String data = ExtendedAscii.getAsciiFromByteArray(receivedData);
            String[] dataParts = data.split(";");

            //First check. Simple syntax check.
            if(dataParts.length > 0 && !dataParts[0].equals("$MWO") && !dataParts[0].equals("$MW0")){
                result.addError("Parser Error in data syntax. First part got:" + dataParts[0] + " expected: $MWO");
            }

            //first value. We should have a value to parse.
            if(dataParts.length > 1) {
                ParsedOnlineValue parsedOnlineValue = parseAValue(dataParts[1]);
                if (parsedOnlineValue != null) {
                    result.addParseValue(parsedOnlineValue);
                }
            } else {
                result.addError("Parser Error: values completely missing");
            }

            //2nd value. We should have a value to parse.
            if(dataParts.length > 2) {
                ParsedOnlineValue parsedOnlineValue = parseAValue(dataParts[2]);
                if (parsedOnlineValue != null) {
                    result.addParseValue(parsedOnlineValue);
                }
            } else {
                result.addError("Parser Error: second value completely missing");
            }
        } else {
            //no data received
            result.addError("Parser Error: no data received");
        }

        return result;
    }

    /**
     * Parses an online value of a B7 command.
     *
     * @param valueWithUnitString {@link String} that contains the value and a unit, separated by a tab, that should be parsed.
     * @return The parsed value.
     */
    private ParsedOnlineValue parseAValue(String valueWithUnitString){
        double value = 0;
        String unit = "";
        SensorType type = SensorType.NONE;

        String[] valueParts = valueWithUnitString.split("\t");

        if(valueParts.length > 0){
            try {
                value = Double.parseDouble(valueParts[0]);
            }catch (NumberFormatException e){
                result.addError("Parser Error in data syntax. value got:" + valueWithUnitString + " expected a double value");
            }
        } else {
            result.addError("Parser Error: value missing");
        }

        if(valueParts.length > 1){
            // The last unit carries the trailing line feed, which would otherwise break unit
            // detection.
            unit = valueParts[1].replace("\n", "");
            type = SensorTypeDetector.detect(unit);
        } else {
            result.addError("Parser Error: first unit missing");
        }

        return new ParsedOnlineValue(value, unit, type);
    }
}
