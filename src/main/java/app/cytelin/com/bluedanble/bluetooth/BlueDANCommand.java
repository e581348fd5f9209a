/*
 * Lists the device command identifiers, alongside NONE and UNKNOWN.
 */
package app.cytelin.com.bluedanble.bluetooth;

public enum BlueDANCommand {
    NONE,
    AA55AAA2,
    A3,
    AD,
    AF,
    B0,
    B1,
    B2,
    B6,
    B7,
    BE,
    UNKNOWN;
}
