package net.ralsania.corej.core.expr.eval;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.IsoDateComponents;
import net.ralsania.corej.core.exec.ScalarSemantics;

import org.jspecify.annotations.Nullable;

/**
 * The earliest and latest instant an ISO 8601 date, date-time or interval can stand for, as fixed-width texts
 * ({@code 2020-01-01T00:00:00.000}) that order as the instants do. A partial date spans its unknown components
 * ({@code 2020} spans the year); an interval spans from its start's lower to its end's upper bound, a duration leg
 * measured from the other leg. Time zones are not applied.
 */
public final class IsoDateBounds {

    /**
     * A four-digit year and fixed-width fields are what let bounds compare as plain strings.
     */
    private static final DateTimeFormatter BOUND = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS");

    /**
     * ISO 8601 allows a comma or a dot before the fraction; dateHull cuts or pads it to
     * milliseconds.
     */
    private static final Pattern MILLIS = Pattern.compile(":\\d{2}[.,](\\d+)$");

    /**
     * The bounds of a value. {@code determined} when the value stands for every instant between them: its known
     * components lead without a gap ({@code 2003---15} and {@code --12-15} are not determined).
     */
    public record Hull(String lower, String upper, boolean determined) {
    }

    private IsoDateBounds() {
    }

    /** The hull of a valid date, date-time or interval; null for anything else. */
    public static @Nullable Hull hullOf(String aText) {
        String s = aText.strip();
        int slash = s.indexOf('/');
        if (slash < 0) {
            return dateHull(s);
        }
        String start = s.substring(0, slash);
        String end = s.substring(slash + 1);
        BigDecimal[] before = ScalarSemantics.durationParts(start);
        BigDecimal[] after = ScalarSemantics.durationParts(end);
        // A second slash, or a duration on both sides, leaves no date to anchor on.
        if (end.indexOf('/') >= 0 || before != null && after != null) {
            return null;
        }
        if (before != null || after != null) {
            // The date leg anchors. A leading duration reaches back from the end's lower bound, a
            // trailing one forward from the start's upper bound: P1D/2020-01-02 spans
            // 2020-01-01T00:00:00.000 to 2020-01-02T23:59:59.999.
            Hull anchor = dateHull(before != null ? end : start);
            String moved = anchor == null ? null
                    : before != null ? shifted(anchor.lower(), before, -1) : shifted(anchor.upper(), after, 1);
            return moved == null ? null : before != null ? new Hull(moved, anchor.upper(), anchor.determined())
                    : new Hull(anchor.lower(), moved, anchor.determined());
        }
        Hull from = dateHull(start);
        Hull to = dateHull(end);
        // No hull when even the earliest start lies after the latest end; the result is determined
        // only when both legs are.
        return from == null || to == null || from.lower().compareTo(to.upper()) > 0 ? null
                : new Hull(from.lower(), to.upper(), from.determined() && to.determined());
    }

    /** The lower bound of a value, null when it has no hull. */
    public static @Nullable String lower(String aText) {
        Hull hull = hullOf(aText);
        return hull == null ? null : hull.lower();
    }

    /**
     * Whether an interval of two dates certainly ends before it starts: even its earliest start lies after its
     * latest end. Legs in different time zones are never judged.
     */
    public static boolean intervalDefinitelyInverted(String aText) {
        String s = aText.strip();
        int slash = s.indexOf('/');
        // Anything but exactly one slash is no two-date interval.
        if (slash < 0 || s.indexOf('/', slash + 1) >= 0) {
            return false;
        }
        String start = s.substring(0, slash);
        String end = s.substring(slash + 1);
        if (!zone(start).equals(zone(end))) {
            return false;
        }
        Hull from = dateHull(start);
        Hull to = dateHull(end);
        return from != null && to != null && from.lower().compareTo(to.upper()) > 0;
    }

    private static String zone(String aLeg) {
        // The tail stripTimezone removes, the empty string when the leg has no zone.
        return aLeg.substring(ScalarSemantics.stripTimezone(aLeg).length());
    }

    private static @Nullable Hull dateHull(String aLeg) {
        if (aLeg.indexOf('/') >= 0 || !CalendarDates.isValidDate(aLeg)) {
            return null;
        }
        String core = ScalarSemantics.stripTimezone(aLeg);
        IsoDateComponents c = ScalarSemantics.isoComponents(ScalarSemantics.stripFractionalSeconds(core));
        if (c == null) {
            return null;
        }
        Matcher fraction = MILLIS.matcher(core);
        // Digits are padded with two zeros and cut to three: .5 reads 500, .12345 reads 123; -1
        // marks no fraction.
        int millis = fraction.find() ? Integer.parseInt((fraction.group(1) + "00").substring(0, 3)) : -1;
        int[] parts = {c.year(), c.month(), c.day(), c.hour(), c.minute(), c.second(), millis};
        boolean determined = true;
        boolean gap = false;
        // A known component after an unknown one leaves a gap, so year and day without a month are
        // not determined.
        for (int part : parts) {
            determined &= !(gap && part >= 0);
            gap |= part < 0;
        }
        // Unknown components take their latest value. With no year, a day reaches the longest the
        // month can be, 29 for February.
        int lastYear = c.year() < 0 ? 9999 : c.year();
        int lastMonth = c.month() < 0 ? 12 : c.month();
        int lastDay = c.day() >= 0 ? c.day()
                : c.year() < 0 ? Month.of(lastMonth).maxLength() : YearMonth.of(lastYear, lastMonth).lengthOfMonth();
        // The lower bound takes the earliest value of each unknown component: year 0, January, day
        // 1, midnight.
        return new Hull(
                bound(c.year() < 0 ? 0 : c.year(), Math.max(c.month(), 1), Math.max(c.day(), 1), Math.max(c.hour(), 0),
                        Math.max(c.minute(), 0), Math.max(c.second(), 0), Math.max(millis, 0)),
                bound(lastYear, lastMonth, lastDay, c.hour() < 0 ? 23 : c.hour(), c.minute() < 0 ? 59 : c.minute(),
                        c.second() < 0 ? 59 : c.second(), millis < 0 ? 999 : millis),
                determined);
    }

    private static String bound(int aYear, int aMonth, int aDay, int aHour, int aMinute, int aSecond, int aMillis) {
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", aYear, aMonth, aDay, aHour, aMinute, aSecond,
                aMillis);
    }

    /** A bound moved by a duration in the given direction; null when the move leaves the years 0 to 9999. */
    private static @Nullable String shifted(String aBound, BigDecimal[] aDuration, int aDirection) {
        for (int i = 0; i < aDuration.length; i++) {
            // A negative leg, or a fraction of a year or month, has no one length to move by.
            if (aDuration[i].signum() < 0 || i < 2 && aDuration[i].stripTrailingZeros().scale() > 0) {
                return null;
            }
        }
        // Weeks through seconds fold into one exact count; P1DT1H is 90000 seconds. Years and
        // months move by the calendar.
        BigDecimal seconds = aDuration[2].multiply(BigDecimal.valueOf(7 * 86_400L))
                .add(aDuration[3].multiply(BigDecimal.valueOf(86_400L)))
                .add(aDuration[4].multiply(BigDecimal.valueOf(3600L)))
                .add(aDuration[5].multiply(BigDecimal.valueOf(60L))).add(aDuration[6]);
        try {
            LocalDateTime t = LocalDateTime.parse(aBound);
            // Exact to the nanosecond. A finer fraction or a long overflow throws
            // ArithmeticException and answers null.
            long nanos = seconds.movePointRight(9).longValueExact();
            // Years, then months, then the exact part; plusMonths clamps the day, so 2020-01-31
            // plus P1M gives 2020-02-29.
            t = aDirection > 0
                    ? t.plusYears(aDuration[0].longValue()).plusMonths(aDuration[1].longValue()).plusNanos(nanos)
                    : t.minusYears(aDuration[0].longValue()).minusMonths(aDuration[1].longValue()).minusNanos(nanos);
            // A year outside 0 to 9999 does not fit the four-digit form.
            return t.getYear() < 0 || t.getYear() > 9999 ? null : t.format(BOUND);
        } catch (DateTimeException | ArithmeticException e) {
            return null;
        }
    }
}
