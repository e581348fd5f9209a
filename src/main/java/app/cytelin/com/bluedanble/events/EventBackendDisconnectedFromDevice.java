/*
 * Payload-free event marking a backend disconnect from a device; only its creation timestamp
 * carries information.
 */
package app.cytelin.com.bluedanble.events;

public class EventBackendDisconnectedFromDevice extends BaseTimedEvent {
    public EventBackendDisconnectedFromDevice() {
    }
}
