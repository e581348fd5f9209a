/*
 * Reports that an upload of a measurement has been scheduled. It names the OnlineLogFile
 * concerned, exactly as the sender passed it.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

public class EventUploadOfMeasurementScheduled extends BaseTimedEvent {

    private final OnlineLogFile onlineLogFile;

    public EventUploadOfMeasurementScheduled(OnlineLogFile onlineLogFile) {
        this.onlineLogFile = onlineLogFile;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }
}
