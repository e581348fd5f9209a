package app.cytelin.com.bluedanble.datatypes;

/**
 * A sampling rate split into hours, minutes and seconds for display.
 */
public class Abtastrate {

    private int hours;
    private int minutes;
    private int seconds;

    /**
     * Values are kept as given; 90 seconds are not carried into minutes, and negatives are not
     * refused.
     */
    public Abtastrate(int hours, int minutes, int seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }
}
