/*
 * Payload-free event signalling invalid log file data for log file tasks.
 */
package app.cytelin.com.bluedanble.events;

public class EventInvalidLogFileDataForLogFileTasks extends BaseTimedEvent {
    public EventInvalidLogFileDataForLogFileTasks() {
    }
}
