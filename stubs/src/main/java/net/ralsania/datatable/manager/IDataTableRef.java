// Stand-in for the data-table browser's manager API (outside code; see README.md).
package net.ralsania.datatable.manager;

/** A handle on one table of a library, made by {@link IDataTableManager#getDataTableRef} and read by getDataTable. */
public interface IDataTableRef {
}
