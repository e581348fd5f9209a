/*
 * A MonthResult that also carries a Calendar date, set at construction and changeable through
 * setDate.
 */
package app.cytelin.com.bluedanble.datatypes;

import java.util.Calendar;

public class LiveLoggingValue extends MonthResult {

    private Calendar date;

    public LiveLoggingValue(String month, double result, Calendar datum) {
        super(month, result);
        setDate(datum);
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
}
