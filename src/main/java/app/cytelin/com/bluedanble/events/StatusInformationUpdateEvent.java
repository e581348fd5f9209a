/*
 * Delivers a StatusInformation update together with three switch states: whether feuchte logging
 * is on, whether temp logging is on, and whether grenzwert use is on.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.StatusInformation;

public class StatusInformationUpdateEvent extends BaseTimedEvent {

    private final StatusInformation statusInformation;
    private final boolean feuchteLoggingOn;
    private final boolean tempLoggingOn;
    private boolean grenzwertNutzenOn;

    /**
     * Arguments map to the fields by position, so the three booleans must come in this order.
     * Swapping two of them still compiles but silently swaps their meanings for every receiver.
     */
    public StatusInformationUpdateEvent(StatusInformation statusInformation, boolean feuchteLoggingOn, boolean tempLoggingOn, boolean grenzwertNutzen) {
        this.statusInformation = statusInformation;
        this.feuchteLoggingOn = feuchteLoggingOn;
        this.tempLoggingOn = tempLoggingOn;
        this.grenzwertNutzenOn = grenzwertNutzen;
    }

    public StatusInformation getStatusInformation() {
        return statusInformation;
    }

    public boolean isFeuchteLoggingOn() {
        return feuchteLoggingOn;
    }

    public boolean isTempLoggingOn() {
        return tempLoggingOn;
    }

    public boolean isGrenzwertNutzenOn() {
        return grenzwertNutzenOn;
    }
}
