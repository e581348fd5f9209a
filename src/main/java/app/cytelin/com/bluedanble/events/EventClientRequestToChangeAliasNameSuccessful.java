/*
 * Event for a successful alias name change, carrying the device serial number and the new alias
 * name. Both are final, fixed at construction, and stamped with the creation time.
 */
package app.cytelin.com.bluedanble.events;

public class EventClientRequestToChangeAliasNameSuccessful extends BaseTimedEvent {
    private final String serialNumber;
    private final String newAliasName;

    public EventClientRequestToChangeAliasNameSuccessful(String serialNumber, String newAliasName) {
        this.serialNumber = serialNumber;
        this.newAliasName = newAliasName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNewAliasName() {
        return newAliasName;
    }
}
