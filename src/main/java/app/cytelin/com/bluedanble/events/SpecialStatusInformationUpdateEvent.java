/*
 * Carries a SpecialStatusInformation update. Receivers get the exact instance passed to the
 * constructor, and nothing here checks it for null or copies it.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;

public class SpecialStatusInformationUpdateEvent extends BaseTimedEvent {

    private SpecialStatusInformation specialStatusInformation;

    public SpecialStatusInformationUpdateEvent(SpecialStatusInformation specialStatusInformation) {
        this.specialStatusInformation = specialStatusInformation;
    }

    public SpecialStatusInformation getSpecialStatusInformation() {
        return specialStatusInformation;
    }
}
