/*
 * A dataset of a product or class with its variables; a null variables list becomes an empty
 * immutable one.
 */
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record StoredDataset(@Nullable String name, @Nullable String label, @Nullable String ordinal,
        @Nullable String datasetStructure, List<StoredVariable> variables, @Nullable String description,
        @Nullable String status) {
    public StoredDataset {
        variables = StoredLists.of(variables);
    }
}
