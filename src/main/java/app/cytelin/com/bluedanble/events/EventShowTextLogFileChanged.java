/*
 * Marker event with no data, signalling a change of ShowTextLogFile. The new state is not carried.
 */
package app.cytelin.com.bluedanble.events;

public class EventShowTextLogFileChanged extends BaseTimedEvent {
}
