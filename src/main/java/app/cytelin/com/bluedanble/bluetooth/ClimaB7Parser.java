/*
 * Parses a text online-value message into at most two values. parse decodes the bytes to text,
 * checks the trailing newline and the first ';'-separated segment, then gives segments 1 and 2 to
 * parseAValue, which splits each into value and unit at a tab. Problems are recorded as errors in
 * the shared result field and parsing continues, so a partly bad message can still yield values
 * alongside errors.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.ExtendedAscii;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;

public class ClimaB7Parser implements B7Parser {
    /**
     * Replaced at the start of each parse call and also written by parseAValue, so two parses must
     * not run on one instance at the same time.
     */
    private BlueDANCommand_B7_ParserResult result;

    @Override
    public BlueDANCommand_B7_ParserResult parse(byte[] data) {
        result = new BlueDANCommand_B7_ParserResult();
        if (data != null) {
            // A missing final newline is recorded as an error, but parsing continues on the text
            // that was received.
            if (data.length == 0 || data[data.length-1] != '\n') {
                result.addError("Parser error data not complete");
            }
            String asString = ExtendedAscii.getAsciiFromByteArray(data);
            final String[] segments = asString.split(";");
            //validate the first "$MWO" segment, accepting both "$MWO" and "$MW0"
            if (segments.length > 0) {
                // Two spellings of the header are accepted; they differ only in their last
                // character.
                if (!segments[0].equals("$MWO")
                        && !segments[0].equals("$MW0")) {
                    result.addError("Parser Error in data syntax. First part got:" + segments[0] + " expected: $MWO");
                }
            }

            //first value
            if (segments.length > 1) {
                ParsedOnlineValue parsed = parseAValue(segments[1]);
                if (parsed != null) {
                    result.addParseValue(parsed);
                }
            } else {
                result.addError("Parser Error: values completely missing");
            }
            //second value
            if (segments.length > 2) {
                // Only segments 1 and 2 are read, and any further segments are ignored.
                ParsedOnlineValue parsed = parseAValue(segments[2]);
                if (parsed != null) {
                    result.addParseValue(parsed);
                }
            } else {
                result.addError("Parser Error: second value completely missing");
            }
        } else {
            result.addError("Parser Error: no data received");
        }
        return result;


    }


    /**
     * @param segment value and unit separated by a tab
     */
    private ParsedOnlineValue parseAValue(String segment) {
        // For example, "12.5\tabc\n" gives the value 12.5 and the unit "abc". If the number does
        // not parse, the value stays 0.0 and an error is added, but a ParsedOnlineValue is still
        // returned; this method never returns null.
        double resultValue = 0.0;
        String resultUnit = "";
        SensorType sensorType = SensorType.NONE;
        //the unit follows the value after a tab:
        String[] values = segment.split("\t");
        if (values.length > 0) {
            try {
                resultValue= Double.parseDouble(values[0]);
            } catch (NumberFormatException e) {
                result.addError("Parser Error in data syntax. value got:"+segment+" expected a double value");
            }
        } else {
            result.addError("Parser Error: value missing");
        }
        if (values.length > 1) {
            // The newline is removed because the last segment of the message still carries the
            // terminating '\n'.
            resultUnit= values[1].replace("\n", "");
            sensorType = SensorTypeDetector.detect(resultUnit);
        } else {
            result.addError("Parser Error: first unit missing");
        }

        return new ParsedOnlineValue(resultValue, resultUnit, sensorType);
    }


}
