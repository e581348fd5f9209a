/*
 * Marker event with no data, signalling that an online log file was removed. It does not name the
 * file.
 */
package app.cytelin.com.bluedanble.events;

public class EventOnlineLogFileRemoved extends BaseTimedEvent {
}
