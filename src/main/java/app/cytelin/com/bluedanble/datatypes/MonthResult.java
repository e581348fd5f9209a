package app.cytelin.com.bluedanble.datatypes;

/**
 * A chart point: a label and a value. The charts bind the value by the property name "Result",
 * so getResult must stay public.
 */
public class MonthResult {

    private String month;
    private double result;

    /**
     * Both are stored as given; the label is shown as it is and need not name a month.
     */
    public MonthResult(String month, double result) {
        this.month = month;
        this.result = result;
    }

    public String getMonth() {
        return month;
    }

    public double getResult() {
        return result;
    }
}
