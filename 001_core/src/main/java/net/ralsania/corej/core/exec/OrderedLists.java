package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.eval.ComputedVector;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The ordered-list builtins {@code is_prefix_of}, {@code is_increasing} and
 * {@code collapse_runs}.
 * <p>
 * The list operand is read per row; a missing row is an absent list. Each
 * element is normalized through {@link Minus#setElement}. A non-list value
 * fails with a {@link RuleDefinitionException}.
 */
public final class OrderedLists {

    private OrderedLists() {
    }

    /**
     * {@code is_prefix_of(prefix, whole)} — TRUE iff the {@code prefix} list is an
     * element-prefix of the {@code whole} list: {@code len(prefix) <= len(whole)}
     * AND {@code whole[0:len(prefix)].equals(prefix)}. A row where either operand
     * is missing is not set. Operand order matters.
     */
    public static BitSet isPrefixOf(Vector prefix, Vector whole, int rows) {
        BitSet out = new BitSet(rows);
        for (int row = 0; row < rows; row++) {
            // Both operands are read before the missing check, so a non-list value fails even when
            // the other operand is missing.
            List<Object> x = listAt("is_prefix_of", prefix, row);
            List<Object> y = listAt("is_prefix_of", whole, row);
            if (x == null || y == null) {
                continue; // a missing operand row is not set
            }
            // The size test short-circuits first, so subList never exceeds the whole list, e.g.
            // prefix [a,b] against [a] is false without slicing.
            boolean verdict = x.size() <= y.size() && x.equals(y.subList(0, x.size()));
            if (verdict) {
                out.set(row);
            }
        }
        return out;
    }

    /**
     * {@code is_increasing(list)} — TRUE iff the row's list is strictly increasing
     * in its own order. A missing row is TRUE.
     */
    public static BitSet isIncreasing(Vector list, int rows) {
        BitSet out = new BitSet(rows);
        for (int row = 0; row < rows; row++) {
            List<Object> vals = listAt("is_increasing", list, row);
            // Unlike is_prefix_of, a missing row counts as TRUE here.
            if (vals == null || isIncreasing(vals)) {
                out.set(row);
            }
        }
        return out;
    }

    /**
     * Whether one list is strictly increasing. Any missing element makes the
     * whole list TRUE. An all-numeric list compares numerically
     * ({@link CellOrder#compareNumeric}), any other as text
     * ({@link CellOrder#compareText}); ties are not increasing.
     */
    public static boolean isIncreasing(List<?> list) {
        boolean numeric = true;
        for (Object v : list) {
            // A missing element anywhere makes the list TRUE before any comparison is made.
            if (CellOrder.isMissing(v)) {
                return true;
            }
            numeric &= CellOrder.isNumeric(v);
        }
        // Lists of zero or one element never enter the loop and are increasing.
        for (int i = 1; i < list.size(); i++) {
            Object prev = list.get(i - 1);
            Object cur = list.get(i);
            int c = numeric
                    ? CellOrder.compareNumeric(prev, cur)
                    : CellOrder.compareText(prev, cur);
            // Equal neighbours return false, e.g. [1,2,2] is not increasing.
            if (c >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@code collapse_runs(list)} — collapse every run of consecutive equal
     * elements to its first element. A {@link ConstVector} collapses its one
     * list; any other operand collapses each row's list.
     */
    public static Vector collapseRuns(Vector list, int rows) {
        if (list instanceof ConstVector constant) {
            // A constant collapses once, instead of once per row.
            return ConstVector.of(
                    collapse(normalize("collapse_runs", constant.memberValue())),
                    () -> "collapse_runs");
        }
        return new ComputedVector(rows, DataValueType.STRING,
                row -> collapse(listAt("collapse_runs", list, row)));
    }

    /**
     * Run-collapse of one list: keeps an element when it differs from its
     * immediate predecessor.
     *
     * @param list one row's ordered list; {@code null} or empty collapses to the
     *      empty list
     * @return the first element of each run, in list order; never null
     */
    public static List<Object> collapse(@Nullable List<Object> list) {
        if (list == null || list.isEmpty()) {
            return List.of();
        }
        List<Object> out = new ArrayList<>(list.size());
        Object prev = null;
        // The first element is always kept, even when it equals the null that prev starts with.
        boolean first = true;
        for (Object v : list) {
            if (first || !v.equals(prev)) {
                out.add(v);
            }
            prev = v;
            first = false;
        }
        // Returns an immutable copy, so callers cannot alter the result.
        return List.copyOf(out);
    }

    /**
     * The operand at a row, normalized to a list, or {@code null} when the row
     * is missing.
     */
    private static @Nullable List<Object> listAt(String fn, Vector vector, int row) {
        if (vector.isMissing(row)) {
            return null; // an absent list
        }
        // The value is resolved before normalizing, so a bound list is seen as a list.
        return normalize(fn, vector.value(row).resolved());
    }

    /**
     * A list value with each element passed through {@link Minus#setElement};
     * {@code null} stays {@code null}, a non-list value fails.
     */
    private static @Nullable List<Object> normalize(String fn, @Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection<?> items) {
            List<Object> out = new ArrayList<>(items.size());
            for (Object item : ListValueGuard.elements(items)) {
                out.add(Minus.setElement(item));
            }
            return out;
        }
        // A null value never reaches this throw; only a present non-collection value fails.
        throw new RuleDefinitionException(fn + " takes a list, not the value " + value
                + " \u2014 read a list binding, sequence(...), distinct(...) or values([...])");
    }

}
