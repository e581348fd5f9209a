/*
 * Marker event with no data, signalling that the log file tasks lack needed log file data.
 */
package app.cytelin.com.bluedanble.events;

public class EventMissingLogfileDataForLogFileTasks extends BaseTimedEvent {
}
