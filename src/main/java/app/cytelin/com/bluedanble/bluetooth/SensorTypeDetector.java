package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.datatypes.SensorType;

/**
 * Maps the unit of a B7 value to its sensor type, the reverse of
 * SensorTypeToGUIMappings.GetUnitText plus the volt and current units and the "mm" of the Sona
 * logger.
 */
public class SensorTypeDetector {

    /**
     * @param unit the unit as sent, e.g. "°C", "%rF", "mV", "mm" or "g"
     * @return the sensor type, NONE for an unknown unit
     */
    public static SensorType detect(String unit) {
        // unit must not be null; trim drops the tab and spaces around it.
        String trimmedUnit = unit.trim();
        // "øC" is accepted as well: it is the degree byte 0xF8 read as Latin-1
        if (trimmedUnit.equals("\u00b0C") || trimmedUnit.equals("\u00f8C")) {
            return SensorType.TEMP;
        } else if (trimmedUnit.startsWith("%")) {
            return SensorType.MOISTURE;
        } else if (trimmedUnit.equals("V") || trimmedUnit.equals("mV")
                || trimmedUnit.equals("A") || trimmedUnit.equals("mA")) {
            // Current units share the VOLT type.
            return SensorType.VOLT;
        } else if (trimmedUnit.equals("mm") || trimmedUnit.equals("cm")) {
            return SensorType.SONA;
        } else if (trimmedUnit.equals("g")) {
            return SensorType.AXL;
        }
        return SensorType.NONE;
    }
}
