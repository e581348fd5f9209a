/*
 * Marker event with no data, signalling that the request to read the max bucket height was
 * accepted.
 */
package app.cytelin.com.bluedanble.events;

public class EventReadMaxBucketHeightRequestAccepted extends BaseTimedEvent {
}
