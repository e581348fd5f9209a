package app.cytelin.com.bluedanble.Utilities;

import app.cytelin.com.bluedanble.datatypes.Abtastrate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Time formatting for the database, the GUI, log files and file names. Times are epoch
 * milliseconds unless noted. Only the database format is UTC; the others use the phone's zone.
 */
public class TimeUtils {

    /**
     * A fixed-width pattern with no zone field; the zone comes from the formatter.
     */
    private static final String DB_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String GERMAN_PATTERN = "dd.MM.yyyy HH:mm:ss";

    /**
     * Fixed width "yyyy-MM-dd HH:mm:ss" in UTC, so two values compare correctly as text.
     */
    public static String formatTimeForDB(long millis) {
        // UTC, so the stored text does not depend on the phone's zone at the time of writing.
        return DateTimeFormat.forPattern(DB_PATTERN).withZoneUTC().print(millis);
    }

    /**
     * Parses s in UTC, the zone of formatTimeForDB. Never null: an unparsable or null text gives
     * the epoch.
     */
    public static DateTime getDateTime(String s, String pattern) {
        try {
            // The zone must match formatTimeForDB, or times read back would shift by the local
            // offset.
            return DateTimeFormat.forPattern(pattern).withZoneUTC().parseDateTime(s);
        } catch (Exception e) {
            // new DateTime(0) is the epoch, shown in the phone's default zone.
            return new DateTime(0);
        }
    }

    public static String formateDateTimeForGUI(long millis) {
        return formatLocal(millis, GERMAN_PATTERN);
    }

    /**
     * ISO-8601 without millis, e.g. 2025-03-07T09:05:30+01:00 in local time with its offset, or
     * 2025-03-07T08:05:30Z in UTC.
     */
    public static String formatTimeISO8601(long millis, boolean localTime) {
        DateTimeZone zone = localTime ? DateTimeZone.getDefault() : DateTimeZone.UTC;
        return ISODateTimeFormat.dateTimeNoMillis().withZone(zone).print(millis);
    }

    public static String formatTimeForLogFile(long millis) {
        return formatLocal(millis, GERMAN_PATTERN);
    }

    /**
     * ISO-8601 with millis and offset, in the zone of the given time.
     */
    public static String formatTimeForJson(DateTime dateTime) {
        return dateTime.toString();
    }

    /**
     * Local time without ':' or '/', because the online series name becomes a file name.
     */
    public static String formatTimeForOnlineMessreihenname(long millis) {
        return formatLocal(millis, "yyyy-MM-dd_HH-mm-ss");
    }

    public static String convertToGermanFormat(long millis) {
        return formatLocal(millis, GERMAN_PATTERN);
    }

    public static String convertToGermanFormatWithoutSeconds(long millis) {
        return formatLocal(millis, "dd.MM.yyyy HH:mm");
    }

    /**
     * The current local time as a log-line prefix, e.g. "09:05:30.123".
     */
    public static String getTimeStamp() {
        return formatLocal(getTimeStampInMillis(), "HH:mm:ss.SSS");
    }

    public static long getTimeStampInMillis() {
        return DateTime.now().getMillis();
    }

    public static String makeTwoDigitRepOfInt(int value) {
        // %02d pads to at least two digits: 5 gives "05", while 100 stays "100".
        return String.format("%02d", value);
    }

    /**
     * The local date "yyyy-MM-dd", the same as SQLite's date(ms/1000, 'unixepoch', 'localtime').
     */
    public static String formatToDateWithoutTime(long millis) {
        return formatLocal(millis, "yyyy-MM-dd");
    }

    /**
     * Splits a sampling rate in seconds into hours, minutes and seconds, e.g. 3725 gives 1, 2, 5.
     */
    public static Abtastrate getHourMinAndSecondValuesOfAbtastrate(int seconds) {
        // Integer division truncates, so 90 gives 0, 1, 30 and 0 gives 0, 0, 0. Negative input
        // gives negative parts.
        return new Abtastrate(seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    private static String formatLocal(long millis, String pattern) {
        // Joda patterns: MM is the month, mm the minutes, HH the hour from 0 to 23.
        return DateTimeFormat.forPattern(pattern).withZone(DateTimeZone.getDefault()).print(millis);
    }
}
