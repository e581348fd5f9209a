/*
 * Marker event with no data, signalling that an online log file changed. Which file changed, and
 * how, is not carried.
 */
package app.cytelin.com.bluedanble.events;

public class GUIEventOnlineLogFileChanged extends BaseTimedEvent {
}
