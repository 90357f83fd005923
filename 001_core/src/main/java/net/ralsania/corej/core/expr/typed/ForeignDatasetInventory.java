package net.ralsania.corej.core.expr.typed;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Dataset-column inventory used by Stage B to resolve the foreign dataset of a
 * qualified reference.
 */
@FunctionalInterface
public interface ForeignDatasetInventory {

    /**
     * @param datasetName logical dataset name
     * @return column names of the dataset, or {@code null} when no inventory entry exists
     */
    @Nullable Set<String> columnsOf(String datasetName);
}
