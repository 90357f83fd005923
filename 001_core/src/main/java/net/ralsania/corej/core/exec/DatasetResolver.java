package net.ralsania.corej.core.exec;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a study dataset name (split datasets and SUPP families included) to its table, loaded on demand.
 */
@FunctionalInterface
public interface DatasetResolver {

    /** The table of that dataset, null when the study has none. */
    @Nullable IDataTable resolve(String aName);
}
