/*
 * Parses one temperature reading from a device answer such as "$MW0;+001905\t°C\n" into a
 * BlueDANCommand_B7_ParserResult. parse checks the frame and the header, then hands the text after
 * ';' to parseAValue, which splits it into a number and a unit. Both methods write errors into the
 * shared result field, so parseAValue only works after parse has created it. Errors are collected
 * rather than thrown, so a result can hold both a value and errors.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.ExtendedAscii;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;

public class TempB7Parser implements B7Parser {

    //example commands
    //$MW0;+001905\t°C\n
    //$MWO;+001905\t°C\n

    BlueDANCommand_B7_ParserResult result;


    @Override
    public BlueDANCommand_B7_ParserResult parse(byte[] data) {
        // A new result is made on each call, so errors from earlier answers are not carried over.
        result = new BlueDANCommand_B7_ParserResult();

        if (data != null) {

            // An empty answer or a missing trailing newline is only recorded as an error, and
            // parsing still continues.
            if (data.length == 0 || data[data.length-1] != 0x0A) {
                result.addError("Parser error data not complete");
            }

            String dataAsString = ExtendedAscii.getAsciiFromByteArray(data);
            // For "$MW0;+001905\t°C\n" the split gives "$MW0" and "+001905\t°C\n"; any further ';'
            // parts are ignored.
            String[] stringParts = dataAsString.split(";");

            if (stringParts.length > 0) {
                // The header may end in the letter O or the digit zero; any other header only adds
                // an error, and the value is still parsed.
                if (!stringParts[0].equals("$MWO") && !stringParts[0].equals("$MW0")) {
                    result.addError("Parser Error in data syntax. First part got:" + stringParts[0] + " expected: $MWO");
                }
            }

            // $MW0;-00844.3	°C\n

            if (stringParts.length > 1) {

                ParsedOnlineValue val = parseAValue(stringParts[1]);
                if (val != null) {
                    // The value is added before the type check, so callers receive it even when it
                    // is flagged as the wrong sensor type.
                    result.addParseValue(val);

                    if (val.getType() != SensorType.TEMP) {
                        result.addError("Parser Error: not a temp Value:" + val.toString() );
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
                // Continuing the example, "+001905" parses to 1905.0; if parsing fails, val stays
                // 0.0 and a value is still returned.
                val = Double.parseDouble(items[0]);
            } catch (NumberFormatException  e) {
                result.addError("Parser Error in data syntax. value got:" + value + " expected a double value");
            }
        } else {
            result.addError("Parser Error: value missing");
        }

        if (items.length > 1) {
            // Dropping the newline turns "°C\n" into "°C" before the unit is handed to the
            // detector.
            unit = items[1].replace("\n","");

            type = SensorTypeDetector.detect(unit);
        } else {
            result.addError("Parser Error: first unit missing");
        }

        return new ParsedOnlineValue(val, unit, type);
    }
}
