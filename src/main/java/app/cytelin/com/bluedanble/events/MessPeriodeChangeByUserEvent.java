/*
 * Reports that the user changed the MessPeriode and carries the new abtastrate as a plain int,
 * with no range check.
 */
package app.cytelin.com.bluedanble.events;

public class MessPeriodeChangeByUserEvent extends BaseTimedEvent {

    private final int abtastrate;

    public MessPeriodeChangeByUserEvent(int abtastrate) {
        this.abtastrate = abtastrate;
    }

    public int getAbtastrate() {
        return abtastrate;
    }
}
