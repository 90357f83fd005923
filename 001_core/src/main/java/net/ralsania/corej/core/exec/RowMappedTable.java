package net.ralsania.corej.core.exec;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** A view whose row {@code r} is row {@code rowMap[r]} of the base table; the columns are the base's, never copied. */
public final class RowMappedTable extends AbstractDataTable {

    private final IDataTable base;
    private final IDataBufferNumeric rowMap;
    private @Nullable RealRows realRows;

    public RowMappedTable(IDataTable aBase, IDataBufferNumeric aRowMap) {
        base = aBase;
        rowMap = aRowMap;
        // Shares the base's column metadata, so the view's columns follow any change to it.
        setMetaData(aBase.getMetaData());
    }

    /** The rows of the view collapsed to the distinct base rows they read, computed once. */
    public synchronized RealRows realRows() {
        if (realRows == null) {
            realRows = RealRows.compute(this, r -> rowMap.getValueAsLong(r), base.getRowCount());
        }
        return realRows;
    }

    private long baseRow(long aRow) {
        // Throws ArithmeticException for a view row beyond the int range, because the map is
        // indexed by int.
        return rowMap.getValueAsLong(Math.toIntExact(aRow));
    }

    @Override
    public long getRowCount() {
        // The view's length is the map's; a base row may appear several times or not at all.
        return rowMap.size();
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) {
        return base.getValue(baseRow(aRow), aColumn);
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        return base.getDataValue(baseRow(aRow), aColumn);
    }

    @Override
    public boolean isSupplied(long aRow, int aColumn) {
        return base.isSupplied(baseRow(aRow), aColumn);
    }

    @Override
    public long getRealRowIndex(long aRowIndex) {
        // Resolves through the base so a view over another view still reports the underlying
        // source row.
        return base.getRealRowIndex(baseRow(aRowIndex));
    }

    @Override
    protected long sourceContentGeneration() {
        // Follows the base's generation, so anything cached against this view is invalidated when
        // the base changes.
        return base.contentGeneration();
    }
}
