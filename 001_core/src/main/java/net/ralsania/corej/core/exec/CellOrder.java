package net.ralsania.corej.core.exec;

import java.util.List;
import java.util.function.IntFunction;

import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.Primitives;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The ordered-domain comparator and its decorate descriptor. {@link #valueOf} gives the value a cell feeds the
 * comparator: the stored number for a LONG/DOUBLE numeric cell, else the text. {@link #compareNumeric}/
 * {@link #compareText} are the building blocks, {@link #isNumeric} (with {@link #isMissing}) the shared predicates,
 * and {@link #key}/{@link Key} the decorate descriptor.
 */
public final class CellOrder {

    /**
     * The decorated key of one vector. Every cell is packed once to one word whose high bits hold its class rank
     * (number, ISO date, text, blank, missing), so a compare first orders by that word; ties fall back to the number
     * for a numeric key, to the missing marker for missing cells, and otherwise to the printed text.
     */
    public static final class Key {

        private final boolean numeric;
        private final long[] packed;
        private final double @Nullable [] number;
        private final IntFunction<@Nullable Object> valueAt;

        private Key(
                boolean aNumeric, long[] aPacked, double @Nullable [] aNumber, IntFunction<@Nullable Object> aValueAt) {
            numeric = aNumeric;
            packed = aPacked;
            number = aNumber;
            valueAt = aValueAt;
        }

        /** Whether every non-blank, non-missing cell is number-like. */
        public boolean numeric() {
            return numeric;
        }

        /** Whether cell {@code i} is blank or missing. */
        public boolean blankOrMissing(int i) {
            // BLANK and MISSING are the top two ranks, so one shift and compare covers both.
            return packed[i] >>> CLASS_SHIFT >= BLANK;
        }

        /** Ascending comparison by row index: one packed-word compare, then the tie-breaks. */
        public int compare(int i, int j) {
            // Rank sits in bits 56 and up and ISO parts below, so one long compare orders by class
            // first, then by stamp.
            int c = Long.compare(packed[i], packed[j]);
            if (c != 0) {
                return c;
            }
            var rank = packed[i] >>> CLASS_SHIFT;
            if (rank == MISSING) {
                return CellOrder.compareMarkers(CellOrder.markerOf(valueAt.apply(i)), CellOrder.markerOf(valueAt.apply(j)));
            }
            // Number is null for a non-numeric key, where NUMBER rank never survives packing, so
            // this only runs for numeric keys.
            if (rank == NUMBER && number != null) {
                c = Double.compare(number[i], number[j]);
                if (c != 0) {
                    return c;
                }
            }
            return CellOrder.text(valueAt.apply(i)).compareTo(CellOrder.text(valueAt.apply(j)));
        }
    }

    /** Number-like cells of a numeric key, ordered by their double. */
    private static final long NUMBER = 0;

    /** Cells whose text packs as an ISO stamp. */
    private static final long ISO = 1;

    /** Other non-blank text. */
    private static final long TEXT = 2;

    /** Blank cells. */
    private static final long BLANK = 3;

    /** Missing cells, ordering among themselves by their marker. */
    private static final long MISSING = 4;

    /**
     * Leaves 56 low bits for an ISO stamp; IsoParts.pack must return a value below 2^56, or
     * negative for non-ISO.
     */
    private static final int CLASS_SHIFT = 56;

    private CellOrder() {}

    /**
     * The value a cell feeds the comparator. A missing cell is wrapped as {@link Primitives.MissingMember} with its
     * {@link MissingValue} marker; a LONG/DOUBLE numeric cell yields the stored boxed number, so
     * {@link #compareNumeric} does not reparse printed text; every other cell yields its text.
     */
    public static Object valueOf(IDataValue cell) {
        var missing = TypedValue.missingIdentityOf(cell);
        if (missing != null) {
            return new Primitives.MissingMember(missing);
        }
        var type = cell.getType();
        if (type == DataValueType.LONG || type == DataValueType.DOUBLE) {
            var raw = cell.getValue();
            if (raw instanceof Number n) {
                return n;
            }
        }

        // A null text reads as empty.
        var text = cell.getValueAsString();
        return text == null ? "" : text;
    }

    /** The decorate descriptor for a boxed vector, each cell packed once to its word. */
    public static Key key(List<?> values) {
        return decorate(values.size(), values::get);
    }

    /** The decorate descriptor of one column's selected rows, packed one cell at a time off the typed column. */
    public static Key key(IDataTableColumn column, int[] rows) {
        return decorate(rows.length, i -> valueOf(column.getDataValue(rows[i])));
    }

    private static Key decorate(int n, IntFunction<@Nullable Object> valueAt) {
        var packed = new long[n];
        var number = new double[n];
        var numeric = true;
        for (var i = 0; i < n; i++) {
            var value = valueAt.apply(i);
            if (isMissing(value)) {
                packed[i] = MISSING << CLASS_SHIFT;
                continue;
            }

            var t = text(value);
            if (t.isBlank()) {
                packed[i] = BLANK << CLASS_SHIFT;
                continue;
            }

            // Infinite or NaN numbers become NaN, which makes the whole key non-numeric.
            var d = value instanceof Number num
                    ? (Double.isFinite(num.doubleValue()) ? num.doubleValue() : Double.NaN)
                    : parse(t);
            number[i] = d;
            numeric &= !Double.isNaN(d);

            // An ISO stamp packs into the low bits below its rank; other text packs only its rank.
            var parts = IsoParts.pack(t);
            // Parts are ORed in only when non-negative, as a negative value would corrupt the rank
            // bits.
            packed[i] = parts >= 0 ? (ISO << CLASS_SHIFT) | parts : TEXT << CLASS_SHIFT;
        }

        if (!numeric) {
            return new Key(false, packed, null, valueAt);
        }

        for (var i = 0; i < n; i++) {
            // In a numeric key every non-blank, non-missing cell orders by its number alone.
            if (packed[i] >>> CLASS_SHIFT < BLANK) {
                // Zeroing the word leaves only the number and text tie-breaks, so ISO-looking
                // numbers order numerically, not as stamps.
                packed[i] = 0;
            }
        }
        return new Key(true, packed, number, valueAt);
    }

    /** Ascending by number-like value, text tie-break. */
    public static int compareNumeric(@Nullable Object a, @Nullable Object b) {
        var c = Double.compare(number(a), number(b));
        return c != 0 ? c : text(a).compareTo(text(b));
    }

    /** Ascending by text, missing trailing. */
    public static int compareText(@Nullable Object a, @Nullable Object b) {
        var ma = isMissing(a);
        var mb = isMissing(b);
        if (ma || mb) {
            // One missing side sorts after any present value; two missing compare by marker.
            return ma && mb ? compareMissing(a, b) : (ma ? 1 : -1);
        }
        return text(a).compareTo(text(b));
    }

    /** Whether a value is a finite number or parses as one. */
    public static boolean isNumeric(@Nullable Object value) {
        if (isMissing(value)) {
            return false;
        }
        if (value instanceof Number n) {
            return Double.isFinite(n.doubleValue());
        }
        return !Double.isNaN(parse(text(value)));
    }

    /** Whether a value is null, wrapped missing, or member-boxed missing. */
    public static boolean isMissing(@Nullable Object value) {
        return value == null
                || value instanceof Primitives.MissingMember
                || Primitives.MemberSet.missingIdentityOfMember(value) != null;
    }

    private static double number(@Nullable Object value) {
        return value instanceof Number n ? n.doubleValue() : parse(text(value));
    }

    private static double parse(String s) {
        // Cheap shape checks on the first and last character, then rejection of forms only the JDK accepts,
        // before the JDK parse; anything non-finite or unparsable is NaN.
        if (s.isEmpty()) {
            return Double.NaN;
        }
        var first = s.charAt(0);
        var last = s.charAt(s.length() - 1);
        // A trailing letter such as d, f or e rejects forms like "1d" or "1e" before the JDK
        // parse.
        if (!((Character.isDigit(first) || first == '-' || first == '+' || first == '.')
                && (Character.isDigit(last) || last == '.'))) {
            return Double.NaN;
        }
        if (ScalarSemantics.isJdkOnlyNumberForm(s)) {
            return Double.NaN;
        }
        try {
            var d = Double.parseDouble(s);
            return Double.isFinite(d) ? d : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static int compareMissing(@Nullable Object a, @Nullable Object b) {
        return compareMarkers(markerOf(a), markerOf(b));
    }

    /** Ascending marker order; a markerless missing sorts before a marked one, two markerless tie. */
    private static int compareMarkers(@Nullable MissingValue ma, @Nullable MissingValue mb) {
        // Two markerless values compare equal because both are null.
        return ma != null && mb != null
                ? ma.compareTo(mb)
                : (ma == mb ? 0 : (ma == null ? -1 : 1));
    }

    private static @Nullable MissingValue markerOf(@Nullable Object value) {
        return value instanceof Primitives.MissingMember m
                ? m.marker()
                : Primitives.MemberSet.missingIdentityOfMember(value);
    }

    private static String text(@Nullable Object value) {
        if (value instanceof Number n) {
            // Numbers print canonically, so a boxed number and its parsed text tie the same way.
            return ExprCompiler.canonicalNumberText(n);
        }
        return value == null ? "" : value.toString();
    }
}
