/*
 * Delivers one SpecialStatusInformation object once it is available. Despite the plural names of
 * the field and the getter, it holds just the single instance passed to the constructor, which
 * receivers get back unchanged.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;

public class EventSpecialStatusInformationAvailable extends BaseTimedEvent {

    private SpecialStatusInformation specialStatusInformations;

    public EventSpecialStatusInformationAvailable(SpecialStatusInformation specialStatusInformations) {
        this.specialStatusInformations = specialStatusInformations;
    }

    public SpecialStatusInformation getSpecialStatusInformations() {
        return specialStatusInformations;
    }
}
