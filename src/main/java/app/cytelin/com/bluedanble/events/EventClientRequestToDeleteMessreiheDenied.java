/*
 * Event for a denied request to delete one Messreihe, carrying an internal error message string
 * fixed at construction.
 */
package app.cytelin.com.bluedanble.events;

public class EventClientRequestToDeleteMessreiheDenied extends BaseTimedEvent {
    private final String internalErrorMessage;

    public EventClientRequestToDeleteMessreiheDenied(String internalErrorMessage) {
        this.internalErrorMessage = internalErrorMessage;
    }

    public String getInternalErrorMessage() {
        return internalErrorMessage;
    }
}
