/*
 * Parses one voltage reading from a device answer into a BlueDANCommand_B7_ParserResult. parse
 * checks the frame and the "$MWO"/"$MW0" header, then passes the text after ';' to parseAValue,
 * which expects a number and a unit separated by a tab. Both methods append to the shared result
 * field, so parseAValue depends on parse having created it first. Problems are recorded as errors
 * rather than thrown, and the parsed value is kept even when errors were found.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.ExtendedAscii;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;

public class VoltB7Parser implements B7Parser {

    //example commands
    //$MW0;+000000.0090 V\n
    //$MWO;+000000.0090 V\n

    private BlueDANCommand_B7_ParserResult result;


    @Override
    public BlueDANCommand_B7_ParserResult parse(byte[] data) {
        // Recreated on every call, so each result holds only the errors and value of this answer.
        result = new BlueDANCommand_B7_ParserResult();

        if (data != null) {

            // An empty answer or a missing trailing newline is recorded as an error, but the rest
            // is still parsed.
            if (data.length == 0 || data[data.length-1] != 0x0A) {
                result.addError("Parser error data not complete");
            }

            String dataAsString = ExtendedAscii.getAsciiFromByteArray(data);
            // Only the first two ';' parts are used: the header and one value.
            String[] stringParts = dataAsString.split(";");

            if (stringParts.length > 0) {
                // Both the letter-O and the digit-zero header are accepted; a mismatch adds an
                // error, but parsing continues.
                if (!stringParts[0].equals("$MWO") && !stringParts[0].equals("$MW0")) {
                    result.addError("Parser Error in data syntax. First part got:" + stringParts[0] + " expected: $MWO");
                }
            }

            // $MW0;+000000.0090 V\n

            if (stringParts.length > 1) {

                ParsedOnlineValue val = parseAValue(stringParts[1]);
                if (val != null) {
                    // Added before the VOLT check, so a value with an unexpected unit still
                    // reaches the caller together with the error.
                    result.addParseValue(val);

                    if (val.getType() != SensorType.VOLT) {
                        result.addError("Parser Error: not a volt Value:" + val.toString() );
                    }
                }

            } else {
                result.addError("Parser Error: values completely missing");
            }

        } else {
            result.addError("Parser Error: no data received");
        }

        return result;
    }

    private ParsedOnlineValue parseAValue(String value) {
        double val = 0.0;
        String unit = "";
        SensorType type = SensorType.NONE;

        String[] items = value.split("\t");

        if (items.length > 0) {
            try {
                // With the input "+000000.0090\tV\n", items[0] is "+000000.0090", which parses to
                // 0.009.
                val = Double.parseDouble(items[0]);
            } catch (NumberFormatException  e) {
                result.addError("Parser Error in data syntax. value got:" + value + " expected a double value");
            }

            // A failed parse leaves val at 0.0, so it never adds this negative-value error as
            // well; a negative reading is kept but flagged.
            if (val < 0) {
                result.addError("Parser Error: value is negative");
            }
        } else {
            result.addError("Parser Error: value missing");
        }

        if (items.length > 1) {
            // Removing the newline gives the bare unit, for example "V".
            unit = items[1].replace("\n","");

            type = SensorTypeDetector.detect(unit);
        } else {
            result.addError("Parser Error: first unit missing");
        }

        return new ParsedOnlineValue(val, unit, type);
    }
}
