/*
 * Event carrying a limits readout as a LimitsHolder, which is fixed at construction and held by
 * reference.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.LimitsHolder;

public class EventLimitsReadout extends BaseTimedEvent {
    private final LimitsHolder limits;

    public EventLimitsReadout(LimitsHolder limits) {
        this.limits = limits;
    }

    public LimitsHolder getLimits() {
        return limits;
    }
}
