/*
 * Event reporting that the backend connected to a device, identified by the serial number it
 * carries.
 */
package app.cytelin.com.bluedanble.events;

public class EventBackendConnectedToDevice extends BaseTimedEvent {

    private String serialNumber;

    public EventBackendConnectedToDevice(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
