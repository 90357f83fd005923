package net.ralsania.corej.core.exec;

import java.util.Collection;
import java.util.function.Supplier;

import net.ralsania.corej.core.expr.RuleDefinitionException;

/** Guards the list values the evaluator builds: a list never holds a null element. */
public final class ListValueGuard {

    private ListValueGuard() {
    }

    /** The elements of a list value, refusing a null element. */
    public static Iterable<?> elements(Iterable<?> aItems) {
        // The whole list is checked before it is returned, so a caller gets either every element
        // or the exception, never a partial run. The list is iterated twice, so a one-shot
        // Iterable would come back exhausted.
        for (Object item : aItems) {
            if (item == null) {
                throw new RuleDefinitionException("a list value holds an empty element; a missing member is a "
                        + "missing value, not nothing");
            }
        }
        return aItems;
    }

    /** Refuses a null element, naming the producer of the list. */
    public static void requireNoNullElement(Collection<?> aItems, Supplier<String> aProducer) {
        for (Object item : aItems) {
            if (item == null) {
                // The producer's name is built only when a null is found.
                throw new RuleDefinitionException(aProducer.get() + " holds an empty element; a missing member is a "
                        + "missing value, not nothing");
            }
        }
    }
}
