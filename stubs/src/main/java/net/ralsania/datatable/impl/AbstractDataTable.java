// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.impl;

import java.util.concurrent.atomic.AtomicLong;

import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** Base of a table: holds the metadata and answers columns that read through the table's cell reads. */
public abstract class AbstractDataTable implements IDataTable {

    private static final AtomicLong GENERATIONS = new AtomicLong();

    private final long generation = GENERATIONS.incrementAndGet();
    private DataTableMeta metaData = DataTableMeta.builder().build();

    protected AbstractDataTable() {
    }

    protected void setMetaData(DataTableMeta aMetaData) {
        metaData = aMetaData;
    }

    @Override
    public DataTableMeta getMetaData() {
        return metaData;
    }

    @Override
    public IDataTableColumn getColumn(int aColumn) {
        return new AbstractDataTableColumn(aColumn) {
            @Override
            public long getRowCount() {
                return AbstractDataTable.this.getRowCount();
            }

            @Override
            public @Nullable Object getValue(long aRow) {
                return AbstractDataTable.this.getValue(aRow, index);
            }

            @Override
            public IDataValue getDataValue(long aRow) {
                return AbstractDataTable.this.getDataValue(aRow, index);
            }
        };
    }

    @Override
    public long contentGeneration() {
        return sourceContentGeneration();
    }

    /** The generation of the content the cells are read from; a table's own content never changes. */
    protected long sourceContentGeneration() {
        return generation;
    }
}
