package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.datatypes.LoggerType;

/**
 * A little helper class that takes the name and type of the device to create a alias name for the device
 *
 */
public class DeviceNameGenerator {

    /**
     * Creates an alias name for a device depending on the type of the device
     *
     * @param deviceName the name of the device
     * @param type the type of the device
     * @param firmWareName the firmware name of the device (e.g. for mlsensing we have to model the alias names)
     * @return a device alias name
     */
    public static String create(String deviceName, LoggerType type, String firmWareName) {
        // A null firmware name skips every alias rule and the plain device name is returned; type
        // is only dereferenced inside this branch, so it may be null when firmWareName is null.
        if (firmWareName != null) {
            // Substring match, so any firmware name containing this text gets the model aliases.
            if (firmWareName.contains("mlsensing")) {
                if (type.getType() == LoggerType.Type.CLIMA) {
                    return "ClimaTRACK";
                } else if (type.getType() == LoggerType.Type.AXL) {
                    return "IMPACTRACK";
                } else if (type.getType() == LoggerType.Type.TEMP || type.getType() == LoggerType.Type.PT100 || type.getType() == LoggerType.Type.TK) {
                    return "TempTRACK";
                }
            }
        }
        // Also reached for an mlsensing firmware whose type matches none of the branches above.
        return deviceName;
    }
}
