/*
 * Picks the minimum or maximum of column text: a plain string comparison for generic values, and
 * for dates a running tracker that reads each value as an ISO interval and reports a winner only
 * when it reaches furthest. Cells pass through extremeCandidate, which drops missing, invalid and
 * blank text, before DateExtreme accumulates them in add and decides in result. In precise mode
 * the tracker also keeps a tighter candidate and the bounds of undetermined intervals, and returns
 * the tighter one only when no undetermined interval could lie beyond it.
 */
package net.ralsania.corej.core.exec;

import java.util.Comparator;
import java.util.List;

import net.ralsania.corej.core.expr.eval.IsoDateBounds;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Extremes (minimum or maximum) of column values: plain text ordering for strings, ISO interval
 * bounds for dates.
 */
public final class Extremes {

    private Extremes()
    {
    }

    /** Lexicographic maximum or minimum of the candidates; null when there are none. */
    public static @Nullable String genericStringExtreme(List<String> candidates, boolean findMax)
    {
        if (candidates.isEmpty()) {
            return null;
        }
        Comparator<String> order = Comparator.naturalOrder();
        // Reversing the natural order turns max into min; order is by UTF-16 code unit, so for [b,
        // A, a] the maximum is b and the minimum is A.
        return candidates.stream().max(findMax ? order : order.reversed()).orElse(null);
    }

    /**
     * The text a cell offers as an extreme candidate, or null when the cell is missing, invalid
     * or blank.
     */
    public static @Nullable String extremeCandidate(@Nullable IDataValue dv)
    {
        if (dv == null || dv.isMissingOrInvalid()) {
            return null;
        }
        String s = dv.getValueAsString();
        // An empty string counts as blank, because allMatch over no code points is true.
        return s != null && !isBlank(s) ? s : null;
    }

    /**
     * True when every code point is whitespace, a next-line character or one of the
     * non-breaking spaces.
     */
    private static boolean isBlank(String s)
    {
        // Character.isWhitespace is false for these four code points, so they are listed to make
        // them blank as well.
        return s.codePoints().allMatch(cp -> Character.isWhitespace(cp)
            || cp == 0x85 || cp == 0xA0 || cp == 0x2007 || cp == 0x202F);
    }

    /**
     * Running extreme of a date column. Each value is read as an ISO hull (lower and upper
     * bound); the result is null when the extreme cannot be determined.
     */
    static final class DateExtreme {

        private final boolean                  findMax;
        private final boolean                  missingIsIndeterminate;
        private final boolean                  precise;
        /**
         * best and bestHull hold the determined value furthest in the search direction; limit is
         * the furthest primary bound over every hull, determined or not; unbounded, once set,
         * forces a null result.
         */
        private @Nullable String               best;
        private IsoDateBounds.@Nullable Hull   bestHull;
        private @Nullable String               limit;
        private boolean                        unbounded;
        /**
         * Determined value with the furthest secondary bound, tracked only when precise.
         */
        private @Nullable String               refined;
        private IsoDateBounds.@Nullable Hull   refinedHull;
        /**
         * Undetermined hulls, tracked only when precise: the furthest primary bound, the furthest
         * secondary bound among hulls sharing it, and the next-furthest distinct primary.
         */
        private @Nullable String               undeterminedPrimary;
        private @Nullable String               undeterminedSecondary;
        private @Nullable String               undeterminedSecondBest;

        DateExtreme(boolean findMax, boolean missingIsIndeterminate, boolean precise)
        {
            this.findMax = findMax;
            this.missingIsIndeterminate = missingIsIndeterminate;
            this.precise = precise;
        }

        void addCell(@Nullable IDataValue dv)
        {
            String raw = Extremes.extremeCandidate(dv);
            if (raw == null) {
                // An unusable cell makes the result unknown only when missing values are
                // indeterminate; otherwise it is skipped.
                if (missingIsIndeterminate) {
                    unbounded = true;
                }
                return;
            }
            add(raw);
        }

        void add(String raw)
        {
            add(raw, IsoDateBounds.hullOf(raw));
        }

        void add(String raw, IsoDateBounds.@Nullable Hull hull)
        {
            // A value with no hull makes the whole extreme unknown.
            if (hull == null) {
                unbounded = true;
                return;
            }
            String bound = primary(hull);
            // limit counts undetermined hulls too, so a determined winner is accepted only if no
            // undetermined hull reaches further.
            if (limit == null || beats(bound, limit)) {
                limit = bound;
            }
            // Undetermined hulls never become best or refined; they only move limit and, when
            // precise, the blocking bounds.
            if (!hull.determined()) {
                if (precise) {
                    noteUndetermined(hull);
                }
                return;
            }
            if (best == null || bestHull == null || outranks(raw, hull, best, bestHull)) {
                best = raw;
                bestHull = hull;
            }
            if (precise && (refined == null || refinedHull == null || refines(raw, hull, refined, refinedHull))) {
                refined = raw;
                refinedHull = hull;
            }
        }

        @Nullable
        String result()
        {
            String b = best;
            IsoDateBounds.Hull bh = bestHull;
            if (!unbounded && b != null && bh != null && limit != null) {
                // The best determined value must reach the furthest bound seen overall.
                if (!primary(bh).equals(limit)) {
                    // Example for a maximum: best has upper bound U, but an undetermined hull's
                    // upper bound lies beyond U, so limit differs and the extreme is unknown.
                    return null;
                }
                String r = refined;
                IsoDateBounds.Hull rh = refinedHull;
                // The refined value is preferred unless an undetermined hull could still hold a
                // value past it; then best is returned.
                if (precise && r != null && rh != null && !blockedByUndetermined(bh, rh)) {
                    return r;
                }
                return b;
            }
            return null;
        }

        /** Tracks the best and second-best primary bound of the undetermined hulls. */
        private void noteUndetermined(IsoDateBounds.Hull hull)
        {
            String p = primary(hull);
            String s = secondary(hull);
            String best = undeterminedPrimary;
            // A primary equal to the top one may move its secondary further; a worse one competes
            // only for second best.
            if (best != null && !beats(p, best)) {
                if (p.equals(best)) {
                    String bestSecondary = undeterminedSecondary;
                    if (bestSecondary == null || beats(s, bestSecondary)) {
                        undeterminedSecondary = s;
                    }
                }
                else if (undeterminedSecondBest == null || beats(p, undeterminedSecondBest)) {
                    undeterminedSecondBest = p;
                }
            }
            else {
                // A new top primary demotes the old one to second best and resets the secondary to
                // this hull's.
                undeterminedSecondBest = best;
                undeterminedPrimary = p;
                undeterminedSecondary = s;
            }
        }

        private boolean blockedByUndetermined(IsoDateBounds.Hull winner, IsoDateBounds.Hull refinedOne)
        {
            String best = undeterminedPrimary;
            String bestSecondary = undeterminedSecondary;
            if (best != null && bestSecondary != null) {
                String winnerPrimary = primary(winner);
                String reach = secondary(refinedOne);
                // When the top undetermined primary ties the winner's, it blocks only if its
                // secondary lies beyond the winner's and its primary lies beyond the refined
                // reach; the second-best primary can block on its own.
                if (best.equals(winnerPrimary)) {
                    boolean oneDoesNotContainTheWinner = beats(bestSecondary, secondary(winner));
                    String secondBest = undeterminedSecondBest;
                    return oneDoesNotContainTheWinner && beats(best, reach)
                        || secondBest != null && beats(secondBest, reach);
                }
                // Otherwise the top undetermined primary blocks when it lies beyond the refined
                // value's secondary bound: for a maximum with refined lower bound R, an
                // undetermined upper bound above R blocks.
                return beats(best, reach);
            }
            return false;
        }

        /**
         * The upper bound for a maximum, the lower bound for a minimum.
         */
        private String primary(IsoDateBounds.Hull hull)
        {
            return findMax ? hull.upper() : hull.lower();
        }

        private String secondary(IsoDateBounds.Hull hull)
        {
            return findMax ? hull.lower() : hull.upper();
        }

        private boolean outranks(String raw, IsoDateBounds.Hull hull, String other, IsoDateBounds.Hull otherHull)
        {
            // The furthest primary bound wins; on a tie the wider hull wins, e.g. for a maximum
            // [L1,U] beats [L2,U] when L1 < L2.
            int c = findMax ? otherHull.upper().compareTo(hull.upper()) : hull.lower().compareTo(otherHull.lower());
            if (c == 0) {
                c = findMax ? hull.lower().compareTo(otherHull.lower()) : otherHull.upper().compareTo(hull.upper());
            }
            return c != 0 ? c < 0 : textOutranks(raw, other);
        }

        private boolean refines(String raw, IsoDateBounds.Hull hull, String other, IsoDateBounds.Hull otherHull)
        {
            // The furthest secondary bound wins; on a tie the narrower hull wins, e.g. for a
            // maximum [L,U1] beats [L,U2] when U1 < U2.
            int c = findMax ? otherHull.lower().compareTo(hull.lower()) : hull.upper().compareTo(otherHull.upper());
            if (c == 0) {
                c = findMax ? hull.upper().compareTo(otherHull.upper()) : otherHull.lower().compareTo(hull.lower());
            }
            return c != 0 ? c < 0 : textOutranks(raw, other);
        }

        /** Tie-break on text: longer trimmed text first, then by text order in the search direction. */
        private boolean textOutranks(String raw, String other)
        {
            String a = raw.trim();
            String b = other.trim();
            // Example for a maximum: a trimmed text of length 10 beats one of length 7, equal
            // lengths go to the greater text, and the untrimmed text breaks any remaining tie.
            int c = Integer.compare(b.length(), a.length());
            if (c == 0) {
                c = findMax ? b.compareTo(a) : a.compareTo(b);
            }
            if (c == 0) {
                c = findMax ? other.compareTo(raw) : raw.compareTo(other);
            }
            return c < 0;
        }

        private boolean beats(String a, String b)
        {
            // Bounds are compared as plain text in the search direction.
            return findMax ? a.compareTo(b) > 0 : a.compareTo(b) < 0;
        }

    }

}
