/*
 * Working states a listed device moves through while being connected.
 */
package app.cytelin.com.bluedanble.models;

public enum BLEDeviceWorkingState {
    NONE, CONNECTING, CONNECTED
}
