/*
 * Turns date text from directory and identity provider attributes into java.util.Date by trying
 * its known forms in a fixed order: generalized time, file time number, ISO date-time with and
 * then without offset, and finally plain dates at midnight in the system zone. The first form that
 * fits wins, and text matching none ends in ParseException.
 */
package de.prinonor.powerfolder.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;

/**
 * Reads dates given by directories and identity providers.
 */
public final class DateUtil {

    /** Windows file time (100 ns since 1601-01-01) of 1970-01-01. */
    private static final long FILETIME_EPOCH_OFFSET = 116444736000000000L;

    private static final List<DateTimeFormatter> DATE_FORMATS = List.of(
        DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("dd.MM.yyyy"),
        DateTimeFormatter.BASIC_ISO_DATE);

    private DateUtil() {
    }

    /**
     * Reads a date in one of these forms:
     * <ul>
     * <li>LDAP generalized time, e.g. "20251231235959Z", "20251231235959.0Z" or with an offset
     * "20251231235959+0100"</li>
     * <li>ISO date-time with offset ("2025-12-31T23:59:59Z") or local ("2025-12-31T23:59:59")</li>
     * <li>date only, at the start of that day in the system zone: "2025-12-31", "31.12.2025",
     * "20251231"</li>
     * <li>a number: Active Directory file time (100 ns since 1601); 0 and Long.MAX_VALUE mean
     * "never" and give null</li>
     * </ul>
     *
     * @return the date, or null for an Active Directory "never"
     * @throws ParseException
     *             if the text has none of these forms
     */
    public static Date parseDate(String text) throws ParseException {
        if (StringUtils.isBlank(text)) {
            throw new ParseException("No date given", 0);
        }
        String s = text.trim();
        // Checked before the number form because both are digits. A 14-digit number without a zone
        // suffix matches neither and, fitting no later form either, ends in ParseException.
        if (s.matches("\\d{14}(\\.\\d+)?(Z|[+-]\\d{4})")) {
            return parseGeneralizedTime(s);
        }
        // "0" needs its own test, since the digit pattern requires 15 to 19 digits.
        if (s.matches("\\d{15,19}") || "0".equals(s)) {
            long fileTime = Long.parseLong(s);
            if (fileTime == 0 || fileTime == Long.MAX_VALUE) {
                return null;
            }
            // File time counts 100 ns ticks; subtracting the offset moves it to the Unix epoch,
            // and dividing by 10,000 gives milliseconds. Example: a value equal to
            // FILETIME_EPOCH_OFFSET gives 0 ms, the epoch itself; smaller values give times before
            // it.
            return new Date((fileTime - FILETIME_EPOCH_OFFSET) / 10000);
        }
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException e) {
            // Next form.
        }
        try {
            return Date.from(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            // Next form.
        }
        for (DateTimeFormatter f : DATE_FORMATS) {
            try {
                return Date.from(LocalDate.parse(s, f).atStartOfDay(ZoneId.systemDefault())
                    .toInstant());
            } catch (DateTimeParseException e) {
                // Next form.
            }
        }
        throw new ParseException("Unknown date format: " + text, 0);
    }

    private static Date parseGeneralizedTime(String s) {
        LocalDateTime local = LocalDateTime.parse(s.substring(0, 14),
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // The zone is the trailing "Z" or the last five characters, an offset like "+0100". A
        // fractional part such as ".0" lies between and is ignored.
        String zone = s.substring(s.length() - (s.endsWith("Z") ? 1 : 5));
        ZoneOffset offset = "Z".equals(zone) ? ZoneOffset.UTC : ZoneOffset.of(zone);
        return Date.from(local.toInstant(offset));
    }
}
