/*
 * Marker event signalling a denied start logger request. It stores no fields.
 */
package app.cytelin.com.bluedanble.events;

import java.util.ArrayList;

public class EventStartLoggerRequestDenied extends BaseTimedEvent {

    public EventStartLoggerRequestDenied(ArrayList<String> remainingMessreihenIds) {
    }
}
