package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.Primitives;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * {@code minus(first, second)} — the members of the first list that the second does not hold, each once, in
 * first-occurrence order — and the reading of set operands the list functions share: a set element is a text (a
 * number by its canonical text), a {@link MissingValue}, or a row tuple as a list of such elements.
 */
public final class Minus {

    public static final String NAME = "minus";

    private Minus() {
    }

    public static Vector evaluate(EvalRun aRun, List<Vector> aArgs) {
        // The second operand is read first so that membership tests are hash lookups. Example:
        // minus(["A","B","A","C"], ["B"]) gives ["A","C"], because the repeated "A" collapses and
        // first-occurrence order is kept.
        Set<Object> removed = new LinkedHashSet<>();
        for (Object element : listOnly(aArgs.get(1), aRun.rowCount(), NAME, "2", "set difference")) {
            removed.add(element);
        }
        Set<Object> out = new LinkedHashSet<>();
        for (Object element : listOnly(aArgs.get(0), aRun.rowCount(), NAME, "1", "set difference")) {
            // Elements compare in their set-element form, so a number matches a text equal to its
            // canonical number text.
            if (!removed.contains(element)) {
                out.add(element);
            }
        }
        return ListFunctionSupport.broadcast(NAME, new ArrayList<>(out));
    }

    /** One list element as a set element. */
    public static Object setElement(@Nullable Object aItem) {
        // A member carrying a missing identity keeps that identity, so different missing kinds
        // stay distinct set elements. A bare null reads as MissingValue.MIS.
        MissingValue missing = Primitives.MemberSet.missingIdentityOfMember(aItem);
        if (aItem == null || missing != null) {
            return missing != null ? missing : MissingValue.MIS;
        }
        return switch (aItem) {
            // A row tuple becomes a list of set elements, so two tuples compare element by
            // element.
            case Collection<?> tuple -> tuple.stream().map(Minus::setElement).toList();
            case TypedValue tv -> setElement(tv.cell());
            // A number held in a cell reads exactly like a bare number. A cell with no string
            // reads as the empty text.
            case IDataValue cell when cell.getValue() instanceof Number n -> ExprCompiler.canonicalNumberText(n);
            case IDataValue cell -> Objects.requireNonNullElse(cell.getValueAsString(), "");
            case Number n -> ExprCompiler.canonicalNumberText(n);
            default -> aItem.toString();
        };
    }

    /**
     * The set elements of an operand that must be one list for the whole call: a list constant, or a list every
     * row holds alike. An absent operand or a missing list is empty; anything else is refused.
     *
     * @param aPosition the operand's position, for the message
     * @param aOperation the set operation, for the message
     */
    public static Iterable<Object> listOnly(@Nullable Vector aOperand, int aRowCount, String aFunction,
            String aPosition, String aOperation) {
        // An absent operand counts as an empty list, so nothing is removed.
        if (aOperand == null) {
            return List.of();
        }
        Object value = rawOperand(aOperand, aRowCount, () -> aFunction + "(…) reads its operand " + aPosition
                + " once for the " + aOperation + ", but its rows hold different values — give a dataset-level list");
        // A missing list also reads as empty: minus(x, missing) gives the members of x.
        if (value == null || value instanceof MissingValue) {
            return List.of();
        }
        if (!(value instanceof Collection<?> items)) {
            throw new RuleDefinitionException(aFunction + "(…) takes a list as operand " + aPosition + " of the "
                    + aOperation + ", not the value " + value + " — write a list literal, a list binding or "
                    + "distinct(…)");
        }
        List<Object> out = new ArrayList<>(items.size());
        // A null element is refused here rather than mapped to MIS, as setElement would otherwise
        // do.
        for (Object item : ListValueGuard.elements(items)) {
            out.add(setElement(item));
        }
        return out;
    }

    /** The one value a per-call operand holds, null when it is absent or missing. */
    public static @Nullable Object rawOperand(@Nullable Vector aOperand, int aRowCount) {
        return rawOperand(aOperand, aRowCount, () -> "an operand read once per call holds different values across "
                + "rows — give it one dataset-level value");
    }

    private static @Nullable Object rawOperand(@Nullable Vector aOperand, int aRowCount,
            Supplier<String> aVaries) {
        if (aOperand == null) {
            return null;
        }
        // A constant answers without scanning any rows.
        if (aOperand instanceof ConstVector c) {
            return c.memberValue();
        }
        // With no rows, a per-row operand has no value and reads as absent.
        if (aRowCount == 0) {
            return null;
        }
        // Every row must resolve to a value equal to row 0's, which costs one pass over all rows.
        // The first row that differs throws with the caller's message.
        Object first = aOperand.value(0).resolved();
        for (int r = 1; r < aRowCount; r++) {
            if (!Objects.equals(first, aOperand.value(r).resolved())) {
                throw new RuleDefinitionException(aVaries.get());
            }
        }
        return first;
    }
}
