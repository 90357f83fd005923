package net.ralsania.corej.core.expr.eval;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Month;

import net.ralsania.corej.core.exec.IsoDateComponents;
import net.ralsania.corej.core.exec.ScalarSemantics;

/**
 * Implements the {@code isValidDate}, {@code isCompleteDate} and {@code isPartialDate} predicates.
 * They are thin checks layered on top of {@link ScalarSemantics}'s low-level date/time
 * classifiers: {@code isValidDate} confirms the string is a well-formed ISO date, timestamp or
 * interval; {@code isCompleteDate} accepts the valid dates that {@link ScalarSemantics#isCompleteDate}
 * considers complete; {@code isPartialDate} accepts the valid dates that it does not.
 *
 * <p>The validity check applies range checks on the decomposed components (month 1..12, day at
 * least 1 and within the month's length, hour 0..23, minute 0..59, second 0..59). When both year
 * and month are present the day is checked against that exact month-year, so February 30 or
 * February 29 in a non-leap year is rejected; without a year the longest length of the month is
 * used, and without a month the ceiling is 31. An interval whose endpoints are definitely written
 * out of order is rejected as well.
 */
public final class CalendarDates {

    /**
     * Length of a leading {@code yyyy-MM-dd} date part (ten characters), checked by
     * {@link #isCompleteDatePart}.
     */
    private static final int DATE_PART_LENGTH = 10;

    private CalendarDates() {}

    /**
     * {@code true} if {@code s} is a well-formed ISO date or timestamp, or an interval of two
     * such dates or of a duration and a date. A {@code null} input is never valid.
     */
    public static boolean isValidDate(String s) {
        if (s == null) {
            return false;
        }
        // An interval is valid when it is two valid dates, or a duration next to a single valid
        // date on either side. Two durations anchor no date at all, so they are never valid.
        int slash = s.indexOf('/');
        if (slash >= 0) {
            // A second '/' means more than two pieces, which is not a valid interval.
            if (s.indexOf('/', slash + 1) >= 0) {
                return false;
            }
            String start = s.substring(0, slash);
            String end = s.substring(slash + 1);
            boolean startIsDuration = isUnsignedDuration(start);
            boolean endIsDuration = isUnsignedDuration(end);
            if (startIsDuration || endIsDuration) {
                // Exactly one leg may be a duration; the other leg must be a valid date.
                return (!startIsDuration || !endIsDuration) && isValidDate(startIsDuration ? end : start);
            }
            // An interval whose endpoints are definitely written out of order is invalid.
            return isValidDate(start) && isValidDate(end) && !IsoDateBounds.intervalDefinitelyInverted(s);
        }
        // Drop the timezone and fractional seconds before decomposing into components.
        String core = ScalarSemantics.stripFractionalSeconds(ScalarSemantics.stripTimezone(s));
        IsoDateComponents c = ScalarSemantics.isoComponents(core);
        if (c == null) {
            return false;
        }
        // A component of -1 is absent, so each range check is skipped when its part was not
        // written.
        if (c.month() != -1 && (c.month() < 1 || c.month() > 12)) {
            return false;
        }
        if (c.day() != -1 && !dayIsPossible(c)) {
            return false;
        }
        if (c.hour() != -1 && c.hour() > 23) {
            return false;
        }
        if (c.minute() != -1 && c.minute() > 59) {
            return false;
        }
        // Second 60 is rejected, so a leap second never validates.
        if (c.second() != -1 && c.second() > 59) {
            return false;
        }
        return true;
    }

    /**
     * Whether an interval leg is a valid duration without a leading sign.
     */
    private static boolean isUnsignedDuration(String half) {
        return !ScalarSemantics.isInvalidDuration(half, false);
    }

    /**
     * Whether the day-of-month component is in range: at least {@code 1} and not beyond the
     * month's length. When both the month and the year are present the value is checked against
     * that exact month-year's real length; without a year the longest length of the month is
     * used, and without a month the ceiling is 31.
     */
    private static boolean dayIsPossible(IsoDateComponents c) {
        int day = c.day();
        if (day < 1) {
            return false;
        }
        // Without a month only 31 caps the day, so "day 31" validates even though some months are
        // shorter.
        if (c.month() == -1) {
            return day <= 31;
        }
        if (c.year() == -1) {
            // maxLength of February is 29, so February 29 passes when the year is absent.
            return day <= Month.of(c.month()).maxLength();
        }
        try {
            LocalDate.of(c.year(), c.month(), day);
            return true;
        } catch (DateTimeException e) {
            // Covers both an impossible day in that month-year and a year java.time cannot
            // represent.
            return false;
        }
    }

    /**
     * {@code true} if {@code s} is a valid date that {@link ScalarSemantics#isCompleteDate}
     * considers complete.
     */
    public static boolean isCompleteDate(String s) {
        return isValidDate(s) && ScalarSemantics.isCompleteDate(s);
    }

    /**
     * {@code true} if {@code s} is a partial date — a date that is structurally valid but does
     * not satisfy {@link #isCompleteDate}.
     */
    public static boolean isPartialDate(String s) {
        return isValidDate(s) && !ScalarSemantics.isCompleteDate(s);
    }

    /**
     * {@code true} if {@code s}'s leading {@value #DATE_PART_LENGTH}-character date part is a
     * complete date. A {@code null} input and a string too short to contain the date part are
     * never complete.
     */
    public static boolean isCompleteDatePart(String s) {
        // Only the first ten characters are judged, so "2020-01-01T99" is complete here even
        // though its time part is out of range.
        return s != null && s.length() >= DATE_PART_LENGTH && isCompleteDate(s.substring(0, DATE_PART_LENGTH));
    }
}
