/*
 * Stateless helpers: one test that checks an operand's vector class before scanning its rows, and
 * two builders that only join their arguments into message text.
 */
package net.ralsania.corej.core.expr.eval;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/** Whether an operand holds a list, and the messages for a list where none belongs. */
final class ListArgument {

    private ListArgument() {
    }

    /** Whether any row of the operand is a list. */
    static boolean holdsList(@Nullable Vector aOperand, int aRows) {
        if (aOperand == null) {
            return false;
        }
        // List-typed vector classes answer at once, without reading any row.
        if (aOperand instanceof ListVector || aOperand instanceof BoolListVector) {
            return true;
        }
        // A constant holds one value for all rows, so one check suffices; this value is tested as
        // it stands, not resolved like the rows below.
        if (aOperand instanceof ConstVector c) {
            return c.value() instanceof Collection;
        }
        // Other vectors are scanned until the first row whose resolved value is a Collection; with
        // zero rows the result is false.
        for (int r = 0; r < aRows; r++) {
            if (aOperand.value(r).resolved() instanceof Collection) {
                return true;
            }
        }
        return false;
    }

    static String atScalarParameter(String aFunction, String aParameter, String aListParameter, String aWhat) {
        return aFunction + "(…) got " + aWhat + " for '" + aParameter + "', which takes one value per row; only '"
                + aListParameter + "' may be a list, which " + aFunction + " then maps over";
    }

    static String nested(String aFunction, String aParameter, String aWhat) {
        return aFunction + "(…) got " + aWhat + " for '" + aParameter + "'; it maps over the members of one list, "
                + "not over lists inside it";
    }
}
