// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable;

/** Base of a column; the index is the column's position, or -1 for a synthetic column. */
public abstract class AbstractDataTableColumn implements IDataTableColumn {

    protected final int index;

    protected AbstractDataTableColumn(int aIndex) {
        index = aIndex;
    }
}
