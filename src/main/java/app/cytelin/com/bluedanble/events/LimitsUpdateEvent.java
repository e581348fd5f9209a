/*
 * Delivers a LimitsHolder together with the LoggerType it belongs to, so receivers can read those
 * limits in the context of one logger type.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

public class LimitsUpdateEvent extends BaseTimedEvent {

    private final LimitsHolder limitsHolder;
    /**
     * Paired with limitsHolder. Both are set once in the constructor and never replaced.
     */
    private final LoggerType loggerType;

    public LimitsUpdateEvent(LimitsHolder limitsHolder, LoggerType loggerType) {
        this.limitsHolder = limitsHolder;
        this.loggerType = loggerType;
    }

    public LimitsHolder getLimitsHolder() {
        return limitsHolder;
    }

    public LoggerType getLoggerType() {
        return loggerType;
    }
}
