/*
 * Marker event with no data, signalling that the online log files list arrived. The list itself is
 * not carried.
 */
package app.cytelin.com.bluedanble.events;

public class EventOnlineLogFilesListReceived extends BaseTimedEvent {
}
