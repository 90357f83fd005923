/*
 * Builds small in-memory datasets from a column spec and a flat list of cells. It keeps them by
 * name so tests can hand them to evaluation as a DatasetResolver. Lookups ignore case because the
 * map uses a case-insensitive order, and datasetNames lists names in that same order.
 */
package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

/** In-memory study datasets for the tests: {@code table("AE", "USUBJID AESEQ:N", "S1", 1, …)}, row by row. */
public final class StudyTables implements DatasetResolver {

    /**
     * With CASE_INSENSITIVE_ORDER, resolve("suppae") finds SUPPAE, and a second table whose name
     * differs only in case replaces the first.
     */
    private final Map<String, IDataTable> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Keys the table by its metadata name and returns this so that adds chain.
     */
    StudyTables add(IDataTable aTable) {
        tables.put(aTable.getMetaData().getName(), aTable);
        return this;
    }

    @Override
    public IDataTable resolve(String aName) {
        return tables.get(aName);
    }

    @Override
    public List<String> datasetNames() {
        // Returns an unmodifiable snapshot, so later adds do not show up in it.
        return List.copyOf(tables.keySet());
    }

    /** A table of the columns (a {@code :N} suffix makes a numeric column), the cells given row after row. */
    public static IDataTable table(String aName, String aColumns, Object... aCells) {
        String[] names = aColumns.split(" ");
        // Integer division drops any trailing cells that do not fill a whole row; for example,
        // seven cells over three columns make two rows.
        int rows = aCells.length / names.length;
        List<DataTableColumnMeta> metas = new ArrayList<>();
        IDataTableColumn[] columns = new IDataTableColumn[names.length];
        for (int c = 0; c < names.length; c++) {
            // A name such as AESEQ:N gives a LONG column named AESEQ; every other name gives a
            // STRING column.
            DataValueType type = names[c].endsWith(":N") ? DataValueType.LONG : DataValueType.STRING;
            String name = names[c].replace(":N", "");
            metas.add(DataTableColumnMeta.builder().index(c).name(name).label(name).type(type).build());
            IDataValue[] cells = new IDataValue[rows];
            for (int r = 0; r < rows; r++) {
                // Cells are read row by row: cell r * columns + c is row r's value in column c.
                // With three columns, row 1's second cell is index 4.
                cells[r] = DataValueSupport.getAsDataValue(aCells[r * names.length + c], type);
            }
            // Each column closes over its own cell array and row count. The row index is narrowed
            // to int, so a table must stay within int range.
            columns[c] = new AbstractDataTableColumn(c) {
                @Override
                public long getRowCount() {
                    return rows;
                }

                @Override
                public Object getValue(long aRow) {
                    return cells[(int) aRow].getValue();
                }

                @Override
                public IDataValue getDataValue(long aRow) {
                    return cells[(int) aRow];
                }
            };
        }
        DataTableMeta meta = DataTableMeta.builder().name(aName).columns(metas.toArray(DataTableColumnMeta[]::new))
                .build();
        return new ColumnCachedDataTable(meta, columns);
    }
}
