// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.impl.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The rows of several member tables one after another. The columns are the union of the members' columns by name,
 * in first-seen order; a member without a column reads missing cells there.
 */
public class UnionDataTable extends AbstractDataTable {

    private final List<IDataTable> members;
    private final int[][] memberColumns;
    private final long[] starts;

    public UnionDataTable(String aName, List<? extends IDataTable> aMembers) {
        members = List.copyOf(aMembers);
        Map<String, DataTableColumnMeta> columns = new LinkedHashMap<>();
        for (IDataTable member : members) {
            for (DataTableColumnMeta column : member.getMetaData().getColumns()) {
                columns.putIfAbsent(column.getName(), DataTableColumnMeta.builderFrom(column).index(columns.size()).build());
            }
        }
        List<DataTableColumnMeta> metas = new ArrayList<>(columns.values());
        memberColumns = new int[members.size()][metas.size()];
        starts = new long[members.size() + 1];
        for (int m = 0; m < members.size(); m++) {
            for (int c = 0; c < metas.size(); c++) {
                memberColumns[m][c] = members.get(m).getMetaData().getColumnIndex(metas.get(c).getName());
            }
            starts[m + 1] = starts[m] + members.get(m).getRowCount();
        }
        setMetaData(DataTableMeta.builder().name(aName).columns(metas.toArray(DataTableColumnMeta[]::new)).build());
    }

    public int memberCount() {
        return members.size();
    }

    public IDataTable member(int aMember) {
        return members.get(aMember);
    }

    /** The member's index of a union column, -1 when the member lacks it. */
    public int memberColumnOf(int aMember, int aColumn) {
        return memberColumns[aMember][aColumn];
    }

    @Override
    public long getRowCount() {
        return starts[members.size()];
    }

    private int memberOf(long aRow) {
        int m = 0;
        while (aRow >= starts[m + 1]) {
            m++;
        }
        return m;
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) {
        return getDataValue(aRow, aColumn).getValue();
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        int m = memberOf(aRow);
        int c = memberColumns[m][aColumn];
        return c < 0 ? DataValueSupport.defaultForType(getMetaData().getColumn(aColumn).getType())
                : members.get(m).getDataValue(aRow - starts[m], c);
    }
}
