// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.impl;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** A table whose cells are read from the given column objects. */
public class ColumnCachedDataTable extends AbstractDataTable {

    private final IDataTableColumn[] columns;

    public ColumnCachedDataTable(DataTableMeta aMeta, IDataTableColumn[] aColumns) {
        columns = aColumns.clone();
        setMetaData(aMeta);
    }

    @Override
    public long getRowCount() {
        return columns.length == 0 ? 0 : columns[0].getRowCount();
    }

    @Override
    public IDataTableColumn getColumn(int aColumn) {
        return columns[aColumn];
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) {
        return columns[aColumn].getValue(aRow);
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        return columns[aColumn].getDataValue(aRow);
    }
}
