// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** A table of typed cells, addressed by row and column index. */
public interface IDataTable {

    DataTableMeta getMetaData();

    long getRowCount();

    default int getColumnCount() {
        return getMetaData().getColumnCount();
    }

    IDataTableColumn getColumn(int aColumn);

    @Nullable Object getValue(long aRow, int aColumn);

    /** The cell, never null; a missing cell is a missing value of the column's type. */
    IDataValue getDataValue(long aRow, int aColumn);

    /** False where a view (a merge, a join) supplies no cell for this row. */
    default boolean isSupplied(long aRow, int aColumn) {
        return true;
    }

    /** The row of the stored dataset a view row stands for. */
    default long getRealRowIndex(long aRowIndex) {
        return aRowIndex;
    }

    /** Changes whenever the content changes; used in cache keys. */
    long contentGeneration();

    /** The content of one column. */
    default IDataTableColumn getColumnContent(int aColumn) {
        return getColumn(aColumn);
    }
}
