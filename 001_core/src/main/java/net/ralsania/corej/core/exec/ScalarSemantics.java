package net.ralsania.corej.core.exec;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.expr.eval.DataValues;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The low-level readings of scalar text the evaluator shares: the number forms the language accepts, and the ISO
 * 8601 date, date-time and duration classifiers the date functions rest on. Dates are read in the extended format,
 * with {@code -} standing for an unknown component ({@code 2003---15}, {@code --12-15}, {@code 2003-12-15T-:15}).
 */
public final class ScalarSemantics {

    /** The decimal number forms the language reads as numbers. */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Groups 1 to 6 are year, month, day, hour, minute and second. Each of the first five may be a
     * lone '-' for unknown, but seconds must be digits. Each component may appear only after the
     * one before it. For example, "--12-15" reads as year unknown, month 12, day 15.
     */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4}|-)(?:-(\\d{2}|-)(?:-(\\d{2}|-)(?:T(\\d{2}|-)(?::(\\d{2}|-)(?::(\\d{2}))?)?)?)?)?");

    /**
     * Group 1 keeps ":mm:ss", so replacing with "$1" drops only the fraction: "T10:-:30.5" becomes
     * "T10:-:30". A fraction needs both colons before it, so it is only ever read after seconds.
     */
    private static final Pattern FRACTION = Pattern.compile("(:(?:\\d{2}|-):\\d{2})[.,]\\d+");

    /**
     * Digits with an optional fraction written with '.' or ','. Group 1 of DURATION is the sign,
     * and groups 2 to 8 are these components in order.
     */
    private static final String COMPONENT = "(\\d+(?:[.,]\\d+)?)";

    /** Years, months, weeks, days, then hours, minutes and seconds after {@code T}. */
    private static final Pattern DURATION = Pattern.compile("(-)?P(?:" + COMPONENT + "Y)?(?:" + COMPONENT + "M)?(?:"
            + COMPONENT + "W)?(?:" + COMPONENT + "D)?(?:T(?:" + COMPONENT + "H)?(?:" + COMPONENT + "M)?(?:" + COMPONENT
            + "S)?)?");

    private ScalarSemantics() {
    }

    /** The cell of a value the evaluator computed as missing. */
    public static IDataValue computedMissing() {
        return DataValues.of(MissingValue.MIS);
    }

    /** Whether the JDK reads the text as a number ({@code 0x1p3}) while the language does not. */
    public static boolean isJdkOnlyNumberForm(String aText) {
        // Forms the language reads itself are never reported as JDK-only.
        if (DECIMAL.matcher(aText).matches()) {
            return false;
        }
        // A sign inside the text (a date's dashes) can only follow an exponent marker in a JDK number; checking it
        // first keeps dates from reaching the parse.
        for (int i = 1; i < aText.length(); i++) {
            char c = aText.charAt(i);
            if ((c == '-' || c == '+') && "eEpP".indexOf(aText.charAt(i - 1)) < 0) {
                return false;
            }
        }
        try {
            // Double.parseDouble also takes hex floats, NaN, Infinity and a trailing d or f, so
            // "1d" returns true here.
            Double.parseDouble(aText);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The text without the time zone of its time part ({@code Z}, {@code +01:00}, {@code -0500}). */
    public static String stripTimezone(String aText) {
        int t = aText.indexOf('T');
        if (t < 0) {
            return aText;
        }
        // The scan starts past the first time character, so that character is never taken for a
        // zone.
        for (int i = t + 2; i < aText.length(); i++) {
            char c = aText.charAt(i);
            // A '-' after a digit starts an offset; after ':' or 'T' it is an unknown component.
            if (c == 'Z' || c == '+' || c == '-' && Character.isDigit(aText.charAt(i - 1))) {
                return aText.substring(0, i);
            }
        }
        return aText;
    }

    /** The text without the fraction of its seconds. */
    public static String stripFractionalSeconds(String aText) {
        return FRACTION.matcher(aText).replaceFirst("$1");
    }

    /** The components of a date or date-time without zone or fraction; null when it is no such value. */
    public static @Nullable IsoDateComponents isoComponents(String aText) {
        Matcher m = DATE_TIME.matcher(aText);
        // The pattern alone would accept "-" or "-----", which is every component unknown. Text
        // with no digit is therefore refused.
        if (!m.matches() || aText.chars().noneMatch(Character::isDigit)) {
            return null;
        }
        return new IsoDateComponents(part(m, 1), part(m, 2), part(m, 3), part(m, 4), part(m, 5), part(m, 6));
    }

    private static int part(Matcher aMatch, int aGroup) {
        String g = aMatch.group(aGroup);
        // -1 marks both an absent component and a '-' unknown one.
        return g == null || "-".equals(g) ? -1 : Integer.parseInt(g);
    }

    /**
     * Whether the text is not an ISO 8601 duration ({@code P1Y2M}, {@code PT36H}, {@code P2W}, {@code P0.5D});
     * a leading {@code -} is a duration only when negative ones are allowed.
     */
    public static boolean isInvalidDuration(String aText, boolean aNegativeAllowed) {
        BigDecimal[] parts = durationParts(aText);
        // The sign is tested on the stripped text, the same text durationParts matches.
        return parts == null || !aNegativeAllowed && aText.strip().startsWith("-");
    }

    /**
     * The signed components of a duration (years, months, weeks, days, hours, minutes, seconds; zero where not
     * written), null when the text is no duration: at least one component, a {@code T} followed by one, and a
     * fraction on the last written component only.
     */
    public static BigDecimal @Nullable [] durationParts(String aText) {
        String s = aText.strip();
        Matcher m = DURATION.matcher(s);
        // The pattern lets "P", "-P" and a trailing "T" through with no component after them;
        // these checks refuse them.
        if (!m.matches() || s.endsWith("P") || s.endsWith("T")) {
            return null;
        }
        BigDecimal[] parts = new BigDecimal[7];
        boolean fraction = false;
        for (int i = 0; i < parts.length; i++) {
            // i + 2 skips the whole match and the sign group.
            String g = m.group(i + 2);
            // Once a fraction is seen, any later written component makes the text invalid:
            // "P0.5DT1H" gives null.
            if (g != null && fraction) {
                return null; // a fraction on an earlier component
            }
            fraction |= g != null && (g.indexOf('.') >= 0 || g.indexOf(',') >= 0);
            // A comma is read as the decimal point: "P0,5D" is 0.5 days.
            BigDecimal value = g == null ? BigDecimal.ZERO : new BigDecimal(g.replace(',', '.'));
            // The one leading sign applies to every component: "-P1DT2H" gives days -1 and hours
            // -2.
            parts[i] = m.group(1) != null ? value.negate() : value;
        }
        return parts;
    }

    /**
     * Whether a date, date-time or interval is complete: every date has its year, month and day, and a written time
     * its hour and minute. A duration leg of an interval does not count against it.
     */
    public static boolean isCompleteDate(String aText) {
        String s = aText.strip();
        int slash = s.indexOf('/');
        if (slash >= 0) {
            String start = s.substring(0, slash);
            String end = s.substring(slash + 1);
            // Each leg must be a duration or a complete date, and the two legs may not both be
            // durations. "2003-12-15/P1D" is complete; "P1D/P2D" is not.
            return (durationParts(start) != null || isCompleteDate(start))
                    && (durationParts(end) != null || isCompleteDate(end))
                    && !(durationParts(start) != null && durationParts(end) != null);
        }
        // DATE_TIME accepts neither a zone nor a fraction, so both are removed before matching.
        IsoDateComponents c = isoComponents(stripFractionalSeconds(stripTimezone(s)));
        return c != null && c.year() >= 0 && c.month() >= 0 && c.day() >= 0
                && (s.indexOf('T') < 0 || c.hour() >= 0 && c.minute() >= 0);
    }
}
