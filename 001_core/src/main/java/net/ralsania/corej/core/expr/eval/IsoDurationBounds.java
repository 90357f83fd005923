package net.ralsania.corej.core.expr.eval;

import java.math.BigDecimal;

import net.ralsania.corej.core.exec.ScalarSemantics;

import org.jspecify.annotations.Nullable;

/**
 * The exact lengths an ISO 8601 duration stands for, as a closed hull in seconds: a day is 86400 seconds, a month
 * 28 to 31 days, a year 365 to 366 days. Durations written differently but of one hull ({@code PT60M},
 * {@code PT1H}) render alike, so they key alike.
 */
public final class IsoDurationBounds {

    private static final long DAY = 86_400L;

    /** Per component (years, months, weeks, days, hours, minutes, seconds): its shortest and longest length. */
    private static final long[][] SECONDS = {{365 * DAY, 366 * DAY}, {28 * DAY, 31 * DAY}, {7 * DAY, 7 * DAY},
            {DAY, DAY}, {3600, 3600}, {60, 60}, {1, 1}};

    /** The shortest and longest length, in seconds; a negative duration has negative bounds. */
    public record Hull(BigDecimal lower, BigDecimal upper) {
    }

    private IsoDurationBounds() {
    }

    /** The hull of a duration, null when the text is no ISO 8601 duration. */
    public static @Nullable Hull hull(String aText) {
        BigDecimal[] parts = ScalarSemantics.durationParts(aText);
        if (parts == null) {
            return null;
        }
        BigDecimal shortest = BigDecimal.ZERO;
        BigDecimal longest = BigDecimal.ZERO;
        // Indexed in the order durationParts answers: P1M spans 2419200 to 2678400 seconds, P1Y1D
        // 31622400 to 31708800.
        for (int i = 0; i < parts.length; i++) {
            shortest = shortest.add(parts[i].multiply(BigDecimal.valueOf(SECONDS[i][0])));
            longest = longest.add(parts[i].multiply(BigDecimal.valueOf(SECONDS[i][1])));
        }
        // A negative duration's longest length is its lowest bound.
        return new Hull(shortest.min(longest), shortest.max(longest));
    }

    /** The text of a hull: {@code PTnS} for one exact length, else {@code [PTnS,PTmS]}. */
    public static String renderHull(BigDecimal aLower, BigDecimal aUpper) {
        // compareTo ignores scale, so 60.0 and 60 render as one exact length.
        return aLower.compareTo(aUpper) == 0 ? seconds(aLower) : "[" + seconds(aLower) + "," + seconds(aUpper) + "]";
    }

    private static String seconds(BigDecimal aSeconds) {
        // Trailing zeros are stripped and the text is plain, so PT60M and PT1H both render
        // PT3600S; the sign goes before PT.
        return (aSeconds.signum() < 0 ? "-PT" : "PT") + aSeconds.abs().stripTrailingZeros().toPlainString() + "S";
    }
}
