package app.cytelin.com.bluedanble.Utilities;

import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.logger.AxlTempLogger;
import app.cytelin.com.bluedanble.logger.ClimaLogger;
import app.cytelin.com.bluedanble.logger.PT100Logger;
import app.cytelin.com.bluedanble.logger.SonaLogger;
import app.cytelin.com.bluedanble.logger.TKLogger;
import app.cytelin.com.bluedanble.logger.TemperaturLogger;
import app.cytelin.com.bluedanble.logger.UnknownLogger;
import app.cytelin.com.bluedanble.logger.VoltLogger;

/**
 * Finds the logger type from an advertised name such as "CLIMA-4A01F3" or from a stored type
 * name such as "CLIMA".
 */
public class BlueDANTypeParser {

    /**
     * The text before the first '-', trimmed, must equal a LoggerType.Type name. Anything else,
     * null and "NONE" included, gives an UnknownLogger, so the result is never null.
     *
     * @return a new logger instance of the matching type
     */
    public static LoggerType parseType(String s) {
        if (s != null) {
            // With the limit 2, only the text before the first '-' is kept. A name without '-' is
            // taken whole, e.g. "CLIMA".
            String typeName = s.split("-", 2)[0].trim();
            for (LoggerType.Type type : LoggerType.Type.values()) {
                // The names compare case-sensitively, so "clima" gives an UnknownLogger.
                if (type.name().equals(typeName)) {
                    return createLogger(type);
                }
            }
        }
        return new UnknownLogger();
    }

    private static LoggerType createLogger(LoggerType.Type type) {
        switch (type) {
            case CLIMA:
                return new ClimaLogger();
            case TEMP:
                return new TemperaturLogger();
            case SONA:
                return new SonaLogger();
            case AXL:
                return new AxlTempLogger();
            case VOLT:
                return new VoltLogger();
            case PT100:
                return new PT100Logger();
            case TK:
                return new TKLogger();
            // Any type not listed above gets an UnknownLogger.
            default:
                return new UnknownLogger();
        }
    }
}
