/*
 * Marker event with no data, signalling that setting the Messreihen name has finished.
 */
package app.cytelin.com.bluedanble.events;

public class EventSetMessreihenNameComplete extends BaseTimedEvent {
}
