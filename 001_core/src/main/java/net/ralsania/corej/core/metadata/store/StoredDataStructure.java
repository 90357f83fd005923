/*
 * An analysis data structure record; its variable sets pass through StoredLists, so null becomes
 * an empty list and the stored list is immutable.
 */
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** An analysis data structure and its variable sets. */
public record StoredDataStructure(@Nullable String name, @Nullable String label, @Nullable String ordinal,
        @Nullable String className, @Nullable String subClass, List<StoredVariableSet> variableSets,
        @Nullable String description) {
    public StoredDataStructure {
        variableSets = StoredLists.of(variableSets);
    }
}
