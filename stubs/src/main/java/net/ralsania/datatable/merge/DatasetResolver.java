// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/** Finds the table of a dataset name for a merge; null when the study has no such dataset. */
@FunctionalInterface
public interface DatasetResolver {

    @Nullable IDataTable resolve(String aName);
}
