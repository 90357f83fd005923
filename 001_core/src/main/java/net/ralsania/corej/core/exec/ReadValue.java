package net.ralsania.corej.core.exec;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;

import org.jspecify.annotations.Nullable;

/**
 * {@code read_value(name, domain=, filter=, group=, mode=)}: the value of a column of another dataset, read from the
 * records the filter keeps (of the row's group when {@code group=} is given).
 */
public final class ReadValue {

    /** Which record's value is read. */
    public enum Mode {
        /** The one value the records agree on; missing when they hold several. */
        ONLY,
        /** The value of the first record. */
        FIRST,
        /** The value of the last record. */
        LAST;

        /** The value of the rows, in table order; missing when there is none. */
        @Nullable Object read(Vector aValues, int[] aRows) {
            // No rows means missing for every mode.
            if (aRows.length == 0) {
                return null;
            }
            if (this != ONLY) {
                // FIRST and LAST take the edge row's cell as it is, even when it is missing; they
                // do not skip to the next non-missing row.
                return aValues.value(aRows[this == FIRST ? 0 : aRows.length - 1]).cell();
            }
            Set<String> seen = new LinkedHashSet<>();
            TypedValue found = null;
            for (int row : aRows) {
                TypedValue value = aValues.value(row);
                // Missing values are ignored, and values with the same cell identity count once:
                // A, missing, A gives A, while A, B gives missing.
                if (!value.isMissing() && seen.add(GroupKeyIdentity.cellIdentity(value.cell()))) {
                    found = value;
                }
            }
            // When every value is missing, seen is empty and the result is missing; found is set
            // whenever seen holds exactly one value.
            return seen.size() == 1 ? found.cell() : null;
        }
    }

    private ReadValue() {
    }

    /** The mode {@code mode=} names, in any letter case; {@link Mode#ONLY} when it is not given. */
    static Mode mode(@Nullable Expr aMode) {
        if (aMode == null) {
            return Mode.ONLY;
        }
        if (aMode instanceof Expr.Lit l && l.value() instanceof String text) {
            for (Mode m : Mode.values()) {
                // The text is stripped and upper-cased before matching, so " First " selects
                // FIRST.
                if (m.name().equals(text.strip().toUpperCase(Locale.ROOT))) {
                    return m;
                }
            }
        }
        // A non-literal operand or any other text is a rule error, not a missing value.
        throw new ExpressionException("read_value mode= is \"only\", \"first\" or \"last\", not "
                + ExpressionPrinter.print(aMode));
    }
}
