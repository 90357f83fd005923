package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;

/** What the list functions share: their dataset-level answers and the reading of a whole operand as one list. */
public final class ListFunctionSupport {

    private ListFunctionSupport() {
    }

    /** A list answer that holds for every row, refusing a null element with a message naming the function. */
    public static ConstVector broadcast(String aFunction, List<Object> aElements) {
        return ConstVector.of(aElements, () -> aFunction + "(…)");
    }

    /**
     * An operand read once for the call as one list of set elements: a constant's members, else the values of all
     * rows in row order (a column), each row's list spread in place; missing rows are skipped.
     */
    public static List<Object> wholeOperand(Vector aOperand, int aRowCount) {
        List<Object> out = new ArrayList<>();
        // A constant holds one value for every row, so only row 0 is read; reading every row would
        // repeat its members once per row.
        int rows = aOperand instanceof ConstVector ? 1 : aRowCount;
        for (int r = 0; r < rows; r++) {
            TypedValue v = aOperand.value(r);
            // A list cell is spread in place, and a null element in it is refused before any
            // member is added.
            if (v.resolved() instanceof Collection<?> items) {
                for (Object item : ListValueGuard.elements(items)) {
                    out.add(Minus.setElement(item));
                }
            } else if (!v.isMissing()) {
                out.add(Minus.setElement(v));
            }
        }
        return out;
    }
}
