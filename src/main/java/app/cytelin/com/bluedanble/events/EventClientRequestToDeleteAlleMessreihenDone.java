/*
 * Event for the end of a request to delete all Messreihen, with a final success flag.
 */
package app.cytelin.com.bluedanble.events;

public class EventClientRequestToDeleteAlleMessreihenDone extends BaseTimedEvent {
    private final boolean success;

    public EventClientRequestToDeleteAlleMessreihenDone(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
