package net.ralsania.corej.core.expr.eval;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The length of an ISO 8601 duration in seconds. A year or a month has no fixed length, so a duration is a closed
 * range (its hull): {@code P1M} lasts 28 to 31 days, {@code P1D} and {@code PT24H} both exactly 86400 seconds.
 */
public final class IsoDurationBounds {

    /** The shortest and the longest length of a duration, in seconds. */
    public record Hull(BigDecimal lower, BigDecimal upper) {
    }

    private static final Pattern DURATION = Pattern.compile("(-?)P(?!$)(?:(\\d+(?:[.,]\\d+)?)Y)?(?:(\\d+(?:[.,]\\d+)?)M)?"
            + "(?:(\\d+(?:[.,]\\d+)?)W)?(?:(\\d+(?:[.,]\\d+)?)D)?(?:T(?=\\d)(?:(\\d+(?:[.,]\\d+)?)H)?"
            + "(?:(\\d+(?:[.,]\\d+)?)M)?(?:(\\d+(?:[.,]\\d+)?)S)?)?");

    private static final long DAY = 86_400;

    /** Seconds per unit, shortest and longest: years, months, weeks, days, hours, minutes, seconds. */
    private static final long[] LOWER = {365 * DAY, 28 * DAY, 7 * DAY, DAY, 3600, 60, 1};
    private static final long[] UPPER = {366 * DAY, 31 * DAY, 7 * DAY, DAY, 3600, 60, 1};

    private IsoDurationBounds() {
    }

    /** The hull of a duration written in ISO 8601, null for text that is no duration. */
    public static @Nullable Hull hull(@Nullable String aText) {
        Matcher m = aText == null ? null : DURATION.matcher(aText.strip());
        if (m == null || !m.matches()) {
            return null;
        }
        BigDecimal lower = BigDecimal.ZERO;
        BigDecimal upper = BigDecimal.ZERO;
        for (int unit = 0; unit < LOWER.length; unit++) {
            String amount = m.group(unit + 2);
            if (amount != null) {
                BigDecimal n = new BigDecimal(amount.replace(',', '.'));
                lower = lower.add(n.multiply(BigDecimal.valueOf(LOWER[unit])));
                upper = upper.add(n.multiply(BigDecimal.valueOf(UPPER[unit])));
            }
        }
        return m.group(1).isEmpty() ? new Hull(lower, upper) : new Hull(upper.negate(), lower.negate());
    }

    /** The hull as text: one length when the bounds meet, else both; equal hulls render alike. */
    public static String renderHull(BigDecimal aLower, BigDecimal aUpper) {
        String lower = "PT" + aLower.stripTrailingZeros().toPlainString() + "S";
        return aLower.compareTo(aUpper) == 0 ? lower
                : "[" + lower + ",PT" + aUpper.stripTrailingZeros().toPlainString() + "S]";
    }
}
