/*
 * Renders byte counts and dates as fixed English text. Byte sizes pass through one private
 * formatter with a one- or two-decimal pattern. Dates use SimpleDateFormat with Locale.US, built
 * anew on every call so that no instance is shared between threads.
 */
package de.prinonor.powerfolder.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/**
 * Formats numbers and dates for people to read. English forms, independent of the system
 * locale.
 */
public final class Format {

    /**
     * Indexed by how many times the value was divided by 1024. EB is the last unit, and a long
     * never reaches 1024 EB.
     */
    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final String CANONICAL_PATTERN = "dd MMM yyyy";
    private static final String SHORT_PATTERN = "yyyy-MM-dd HH:mm";

    private Format() {
    }

    /**
     * @return the size with two decimals in the largest fitting unit (1024 based), e.g.
     *         "1.50 GB"; below 1 KB the plain count, e.g. "512 bytes"
     */
    public static String formatBytes(long bytes) {
        return formatBytes(bytes, "%.2f %s");
    }

    /**
     * @return the size with one decimal in the largest fitting unit (1024 based), e.g.
     *         "1.5 GB"; below 1 KB the plain count, e.g. "512 bytes"
     */
    public static String formatBytesShort(long bytes) {
        return formatBytes(bytes, "%.1f %s");
    }

    private static String formatBytes(long bytes, String pattern) {
        // Below 1 KB, in either sign, the count is printed as an integer without decimals.
        if (Math.abs(bytes) < 1024) {
            return bytes + " bytes";
        }
        double value = bytes;
        int unit = 0;
        // Example: 1610612736 bytes divides three times (1572864, 1536, 1.5), so the unit is GB
        // and the result is "1.50 GB".
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps '.' as the decimal separator whatever the system locale.
        return String.format(Locale.US, pattern, value, UNITS[unit]);
    }

    /**
     * @return the date as "dd MMM yyyy" in English, e.g. "05 Mar 2025"; "" for null
     */
    public static String formatDateCanonical(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(CANONICAL_PATTERN, Locale.US).format(date);
    }

    /**
     * Reads a date in the form of {@link #formatDateCanonical(Date)}; month names in any case
     * ("05 MAR 2025" too).
     *
     * @throws ParseException
     *             if the text has another form
     */
    public static Date parseDateCanonical(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("No date", 0);
        }
        SimpleDateFormat f = new SimpleDateFormat(CANONICAL_PATTERN, Locale.US);
        // Not lenient, so out-of-range fields such as day 32 are rejected instead of rolling into
        // the next month.
        f.setLenient(false);
        return f.parse(text.trim());
    }

    /**
     * Same as {@code formatDateShort(date, true)}.
     */
    public static String formatDateShort(Date date) {
        return formatDateShort(date, true);
    }

    /**
     * @param renderTodayYesterday
     *            if true, dates of today and yesterday are written "Today HH:mm" and
     *            "Yesterday HH:mm"
     * @return the date as "yyyy-MM-dd HH:mm"; "" for null
     */
    public static String formatDateShort(Date date, boolean renderTodayYesterday) {
        if (date == null) {
            return "";
        }
        if (renderTodayYesterday) {
            // The day is taken in the system zone, the same zone LocalDate.now() and the printed
            // time use. Example: a date early on the previous day gives "Yesterday 00:30"; dates
            // after today fall through to the full form.
            LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate today = LocalDate.now();
            String time = new SimpleDateFormat("HH:mm", Locale.US).format(date);
            if (day.equals(today)) {
                return "Today " + time;
            } else if (day.equals(today.minusDays(1))) {
                return "Yesterday " + time;
            }
        }
        return new SimpleDateFormat(SHORT_PATTERN, Locale.US).format(date);
    }
}
