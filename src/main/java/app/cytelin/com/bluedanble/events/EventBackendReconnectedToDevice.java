/*
 * Event reporting a backend reconnection to a device. It carries the device's serial number, its
 * MAC address, the retry count reached and the maximum retry count. All values come from the
 * constructor. Only the MAC address can be replaced afterwards, through its setter; serial number
 * and retry count are final, and the maximum has no setter.
 */
package app.cytelin.com.bluedanble.events;

public class EventBackendReconnectedToDevice extends BaseTimedEvent {
    private final String serialNumber;
    private final int retryCount;
    private int maxRetryCount;
    private String macAddress;

    public EventBackendReconnectedToDevice(String serialNumber, String macAddress, int retryCount, int maxRetryCount) {
        this.serialNumber = serialNumber;
        this.retryCount = retryCount;
        this.maxRetryCount = maxRetryCount;
        this.macAddress = macAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
