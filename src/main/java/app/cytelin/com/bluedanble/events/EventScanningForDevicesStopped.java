/*
 * Marker event with no data, signalling that scanning for devices has stopped. No scan results are
 * carried.
 */
package app.cytelin.com.bluedanble.events;

public class EventScanningForDevicesStopped extends BaseTimedEvent{
}
