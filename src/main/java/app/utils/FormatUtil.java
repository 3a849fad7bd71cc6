package app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time texts. The service takes and gives times in UTC as "yyyy/MM/dd HH:mm:ss"; the app
 * keeps local times in the same form and shows them as "yyyy-MM-dd HH:mm:ss".
 */
public class FormatUtil {

    private static final String TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";
    private static final String DISPLAY_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * today() and now() use the default time zone, matching what parse reads back in
     * formatRefreshTime.
     */
    public static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    public static String now() {
        // A new SimpleDateFormat per call, because instances are not thread-safe and these static
        // methods may be called from any thread.
        return new SimpleDateFormat(TIME_PATTERN).format(new Date());
    }

    /**
     * Local "yyyy/MM/dd HH:mm:ss" to the service's UTC time; text that does not parse is returned
     * as it is.
     */
    public static String toApiTime(String localTime) {
        return convert(localTime, TimeZone.getDefault(), UTC);
    }

    /**
     * Text that does not parse is returned unchanged.
     */
    public static String utcToLocal(String utcTime) {
        return convert(utcTime, UTC, TimeZone.getDefault());
    }

    /**
     * Shows a local time; fallback is returned when the text does not parse.
     */
    public static String formatTime(String localTime, String fallback) {
        try {
            Date date = parse(localTime, TimeZone.getDefault());
            return new SimpleDateFormat(DISPLAY_PATTERN).format(date);
        } catch (ParseException e) {
            return fallback;
        }
    }

    /**
     * Shows a time of the service in local time, date and time separated by a space.
     */
    public static String formatTime(String utcTime) {
        // If the text does not parse, utcToLocal hands it back unchanged, it fails again here, and
        // the original text is the fallback.
        return formatTime(utcToLocal(utcTime), utcTime);
    }

    /**
     * Milliseconds from the service time later back to earlier; 0 when either does not parse.
     */
    public static long timeDiff(String later, String earlier) {
        try {
            // Both times are read as UTC; the result is negative when "later" is the earlier time.
            return parse(later, UTC).getTime() - parse(earlier, UTC).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A stop or offline time given in minutes, as days, hours and minutes: "1d 2h 3min".
     */
    public static String formatDuration(double minutes) {
        // Fractions of a minute are dropped. Example: 1563 minutes gives 1563 / 1440 = 1 day, 123
        // / 60 = 2 hours and 1563 % 60 = 3 minutes, "1d 2h 3min".
        long total = (long) minutes;
        long day = total / 1440;
        long hour = total % 1440 / 60;
        long minute = total % 60;
        // Hours are shown whenever days are, even when zero, so 1440 minutes gives "1d 0h 0min";
        // minutes are always shown.
        return (day > 0 ? day + "d " : "") + (hour > 0 || day > 0 ? hour + "h " : "") + minute + "min";
    }

    /**
     * The "last refreshed" label for a time saved by now(): only the time when it is today, else
     * date and time; fallback when the text does not parse.
     */
    public static String formatRefreshTime(String savedTime, String fallback) {
        try {
            Date date = parse(savedTime, TimeZone.getDefault());
            // Both dates are compared in the default zone, the zone now() saved the time in.
            String pattern = today().equals(new SimpleDateFormat("yyyy/MM/dd").format(date)) ? "HH:mm" : "yyyy-MM-dd HH:mm";
            return new SimpleDateFormat(pattern).format(date);
        } catch (ParseException e) {
            return fallback;
        }
    }

    private static Date parse(String time, TimeZone zone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
        format.setTimeZone(zone);
        return format.parse(time);
    }

    private static String convert(String time, TimeZone from, TimeZone to) {
        try {
            Date date = parse(time, from);
            SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
            format.setTimeZone(to);
            return format.format(date);
        } catch (ParseException e) {
            // Unparseable text is passed through, so callers always get a string back.
            return time;
        }
    }
}
