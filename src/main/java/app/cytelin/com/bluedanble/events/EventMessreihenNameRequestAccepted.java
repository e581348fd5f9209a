/*
 * Marker event with no data, signalling that the Messreihen name request was accepted.
 */
package app.cytelin.com.bluedanble.events;

public class EventMessreihenNameRequestAccepted extends BaseTimedEvent {
}
