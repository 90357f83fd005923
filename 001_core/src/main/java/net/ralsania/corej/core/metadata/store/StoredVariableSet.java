/*
 * A named set of variables inside an analysis data structure; null variables become an empty
 * immutable list.
 */
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record StoredVariableSet(@Nullable String name, @Nullable String label, @Nullable String ordinal,
        List<StoredVariable> variables, @Nullable String description) {
    public StoredVariableSet {
        variables = StoredLists.of(variables);
    }
}
