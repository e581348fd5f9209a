/*
 * Routes a received logger payload to the parser for its command. Online-value messages go to the
 * parser that the LoggerType supplies, AD responses go to a new ADParser, and the remaining
 * commands go through the switch in parseGeneric. Each of these calls creates a new parser. A
 * command without a branch gives null, as does a logger type that has no online-value parser.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

/**
 * factory class for parsing all commands
 *
 */
public class BlueDANDeviceResultParser {

    /**
     * Returns null when the logger type supplies no parser, so callers must check for null before
     * using the result.
     */
    public static BlueDANCommand_B7_ParserResult parseB7(LoggerType loggerType, byte[] data) {
        B7Parser parser = loggerType.getB7Parser();
        if (parser != null) {
            return parser.parse(data);
        } else {
            return null;
        }

    }

    public static BlueDANCommandGenericParserResult parseAD(LoggerType loggerType, byte[] data,
                                                     ADParser.InfoToParseFor infoToParseFor, DeviceExtras extras) {
        ADParser parser = new ADParser();
        return parser.parse(data, loggerType, infoToParseFor, extras);
    }

    /**
     * Passes -1 as extraValue; AFParser receives that value only when the logger type needs
     * calibration data.
     */
    public static BlueDANCommandGenericParserResult parseGeneric(final BlueDANCommand command, final LoggerType type
            ,final byte[] data) {
        return parseGeneric(command, type, data, -1);
    }

    public static BlueDANCommandGenericParserResult parseGeneric(final BlueDANCommand command, final LoggerType type
                                                                 ,final byte[] data, final int extraValue) {
        BlueDANCommandGenericParserResult result = null;
        switch (command) {
            // Leaves result null, so this call returns null for B7; parseB7 is the method that
            // handles that command.
            case B7: {
                //specially handled at a different place
            }
            break;

            // B0, B1, B2 and BE all use B012EParser, which receives only the data and not the
            // command.
            case B0: {
                B012EParser parser = new B012EParser();
                result = parser.parse(data);
            }
            break;

            case B1: {
                B012EParser parser = new B012EParser();
                result = parser.parse(data);
            }
            break;

            case B2: {
                B012EParser parser = new B012EParser();
                result = parser.parse(data);
            }
            break;

            case B6: {
                B6Parser parser = new B6Parser();
                result = parser.parse(data);
            }
            break;

            case A3: {
                A3Parser parser = new A3Parser();
                result = parser.parse(data);
            }
            break;

            case BE: {
                B012EParser parser = new B012EParser();
                result = parser.parse(data);
            }
            break;

            case AF: {
                AFParser parser = new AFParser();
                // extraValue reaches the parser only for logger types that need calibration data;
                // other types use the two-argument parse.
                if (type.needsCalibrationData()) {
                    result = parser.parse(data, type, extraValue);
                } else {
                    result = parser.parse(data, type);
                }
            }
            break;

            case AA55AAA2: {
                AA55AAA2Parser parser = new AA55AAA2Parser();
                result = parser.parse(data);
            }
            break;
        }
        // This is null for B7 and for any command without a case here, including AD.
        return result;

    }
}
