package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.values.MissingValue;

/**
 * {@code union(…)} — the set union of its arguments with duplicates removed, in first-occurrence order.
 *
 * <p>The elements of the union must share one shape: all texts, or all row tuples of one arity. A
 * {@link MissingValue} element contributes no shape.
 */
public final class Union {

    public static final String NAME = "union";

    public static final String FIRST_PARAMETER = "first";
    public static final String SECOND_PARAMETER = "second";
    public static final String MORE_PARAMETER = "more";

    private Union() {
    }

    /**
     * Each argument is read as a list and merged in argument order, so an element keeps the
     * position of its first occurrence across all arguments. An empty argument adds nothing.
     */
    public static Vector evaluate(EvalRun run, List<Vector> args) {
        Map<Object, Object> union = new LinkedHashMap<>();
        for (int a = 0; a < args.size(); a++) {
            for (Object element : Minus.listOnly(args.get(a), run.rowCount(),
                    NAME, String.valueOf(a + 1), "set union")) {
                // putIfAbsent keeps the first equal element, so a later duplicate keeps neither
                // its own instance nor its own place.
                union.putIfAbsent(element, element);
            }
        }
        List<Object> elements = new ArrayList<>(union.values());
        // Shape is checked only after deduplication, so the error message lists the merged set and
        // not every argument.
        requireOneShape(elements);
        return ListFunctionSupport.broadcast(NAME, elements);
    }

    /**
     * The elements must agree in shape between themselves: a list element is a row tuple, anything else
     * a text, and a union holds either, with all tuples of one arity.
     */
    private static void requireOneShape(List<Object> elements) {
        int tupleArity = -1;
        boolean hasText = false;
        for (Object element : elements) {
            if (element instanceof MissingValue) {
                continue;
            }
            if (element instanceof List<?> tuple) {
                // The first tuple fixes the arity. A text seen before any tuple, or a tuple of
                // another size, fails the union.
                if (hasText || tupleArity >= 0 && tupleArity != tuple.size()) {
                    throw mixed(elements);
                }
                tupleArity = tuple.size();
            } else if (tupleArity >= 0) {
                throw mixed(elements);
            } else {
                hasText = true;
            }
        }
    }

    private static RuleDefinitionException mixed(List<Object> elements) {
        return new RuleDefinitionException(NAME + "(…) mixes texts and row tuples, or tuples of different arity, in one set: "
                + elements + " — a set union has one element shape");
    }
}
