/*
 * Delivers the Messreihen name that was read, as the string given at construction, unchecked for
 * null or empty.
 */
package app.cytelin.com.bluedanble.events;

public class EventReadMessreihenname  extends BaseTimedEvent {

    private final String messreihenName;

    public EventReadMessreihenname(String messreihenName) {
        this.messreihenName = messreihenName;
    }

    public String getMessreihenName() {
        return messreihenName;
    }
}
