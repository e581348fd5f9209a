/*
 * Event reporting a denied alias name change request, carrying an internal error message string.
 */
package app.cytelin.com.bluedanble.events;

public class ClientRequestToChangeAliasNameDenied extends BaseTimedEvent {
    private String error;

    public ClientRequestToChangeAliasNameDenied(String error) {
        this.error = error;
    }

    public String getInternalErrorMessage() {
        return error;
    }
}
