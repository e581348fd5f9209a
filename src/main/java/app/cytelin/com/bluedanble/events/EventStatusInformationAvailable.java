/*
 * Delivers one StatusInformation object once it is available. Receivers get back the exact
 * instance passed to the constructor.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.StatusInformation;

public class EventStatusInformationAvailable extends BaseTimedEvent {

    private StatusInformation statusInformations;

    public EventStatusInformationAvailable(StatusInformation statusInformations) {
        this.statusInformations = statusInformations;
    }

    public StatusInformation getStatusInformations() {
        return statusInformations;
    }
}
