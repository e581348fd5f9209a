/*
 * Marker event with no data, signalling that setting the limits has finished, as distinct from
 * acceptance.
 */
package app.cytelin.com.bluedanble.events;

public class EventSetLimitsComplete extends BaseTimedEvent {
}
