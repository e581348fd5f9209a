/*
 * Lists six error cases as named constants with no fields or behavior.
 */
package app.cytelin.com.bluedanble.datatypes;

public enum BLELoggingError
{
    MISSING_DEVICE,
    MISSING_STATUS_INFORMATION,
    MISSING_EEPROMMAP_FOR_LOGGER,
    MISSING_LIMITS,
    NO_ANSWER_FROM_RFDUINO_DEVICE,
    WRONG_DEVICE
}
