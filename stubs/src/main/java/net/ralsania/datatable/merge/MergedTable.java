// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A merged view: the primary's columns (part 0) followed by the columns of each merged part. Each view row stands for
 * one primary row ({@link #primaryRowOf}); a join that matches several partner records repeats the primary row. Cells
 * the merge did not fill (an unmatched row) are not supplied and read as the column type's missing value.
 */
public final class MergedTable extends AbstractDataTable {

    /** The cells of one view column: the cell of a view row, null where the merge supplies none. */
    @FunctionalInterface
    interface Cells {
        @Nullable IDataValue at(int aViewRow);
    }

    private final IDataTable primary;
    private final int[] primaryRows;
    private final boolean rowMapped;
    private final Cells[] cells;
    private final List<MergedPart> parts;
    private final Set<String> suppQnams;

    MergedTable(DataTableMeta aMeta, IDataTable aPrimary, int[] aPrimaryRows, boolean aRowMapped, List<Cells> aCells,
            List<MergedPart> aParts, Set<String> aSuppQnams) {
        setMetaData(aMeta);
        primary = aPrimary;
        primaryRows = aPrimaryRows;
        rowMapped = aRowMapped;
        cells = aCells.toArray(Cells[]::new);
        parts = List.copyOf(aParts);
        suppQnams = Collections.unmodifiableSet(new LinkedHashSet<>(aSuppQnams));
    }

    @Override
    public long getRowCount() {
        return primaryRows.length;
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) {
        IDataValue cell = cells[aColumn].at(Math.toIntExact(aRow));
        return cell == null ? null : cell.getValue();
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        IDataValue cell = cells[aColumn].at(Math.toIntExact(aRow));
        return cell != null ? cell : DataValueSupport.defaultForType(getMetaData().getColumn(aColumn).getType());
    }

    @Override
    public boolean isSupplied(long aRow, int aColumn) {
        return cells[aColumn].at(Math.toIntExact(aRow)) != null;
    }

    @Override
    public long getRealRowIndex(long aRowIndex) {
        return primary.getRealRowIndex(primaryRowOf(aRowIndex));
    }

    /** The view column of the name (a primary column, {@code <qualifier>.<column>} or a SUPP QNAM), -1 if none. */
    public int getColumnIndex(String aName) {
        return getMetaData().getColumnIndex(aName);
    }

    /** The parts in column order; part 0 is the head part, the request's primary. */
    public List<MergedPart> parts() {
        return parts;
    }

    /** The QNAMs the primary's supplemental family added as columns. */
    public Set<String> suppQnams() {
        return suppQnams;
    }

    /** Whether view rows differ from the primary's rows (a row repeated or dropped). */
    public boolean isRowMapped() {
        return rowMapped;
    }

    /** The primary row a view row stands for. */
    public long primaryRowOf(long aViewRow) {
        return primaryRows[Math.toIntExact(aViewRow)];
    }
}
