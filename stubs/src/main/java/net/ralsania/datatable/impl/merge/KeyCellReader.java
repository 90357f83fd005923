// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.impl.merge;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

/**
 * Reads the cells of one key column for hashing and comparing. {@link Direct} reads a column whose cells are stored
 * typed, {@link Union} reads a union's column through its members, {@link Slow} reads any other table cell by cell.
 * The boxed identity of a cell is its {@link MissingValue}, or a Long, Double or String.
 */
public abstract sealed class KeyCellReader permits KeyCellReader.Direct, KeyCellReader.Union, KeyCellReader.Slow {

    private final DataValueType type;

    KeyCellReader(DataValueType aType) {
        type = aType;
    }

    public static KeyCellReader of(IDataTable aTable, int aColumn) {
        DataValueType type = aTable.getMetaData().getColumn(aColumn).getType();
        if (aTable instanceof UnionDataTable union) {
            return new Union(union, aColumn, type);
        }
        return aTable instanceof ColumnCachedDataTable ? new Direct(aTable.getColumn(aColumn), type)
                : new Slow(aTable, aColumn, type);
    }

    /** The column's declared type. */
    public DataValueType type() {
        return type;
    }

    abstract IDataValue cell(int aRow);

    /** The boxed identity of the cell. */
    public Object read(int aRow) {
        IDataValue cell = cell(aRow);
        Object value = cell.getValue();
        if (cell.isMissingOrInvalid()) {
            return value instanceof MissingValue marker ? marker : MissingValue.MIS;
        }
        return switch (value) {
            case Long l -> l;
            case Integer i -> (long) i;
            case Short s -> (long) s;
            case Number n -> n.doubleValue();
            default -> getString(aRow);
        };
    }

    public boolean isMissing(int aRow) {
        return cell(aRow).isMissingOrInvalid();
    }

    /** The marker of a missing cell. */
    public MissingValue getMissingValue(int aRow) {
        return cell(aRow).getValue() instanceof MissingValue marker ? marker : MissingValue.MIS;
    }

    /** The text of a present cell. */
    public String getString(int aRow) {
        String text = cell(aRow).getValueAsString();
        return text == null ? "" : text;
    }

    /** The number of a present numeric cell; text that is no number reads NaN. */
    public double getDouble(int aRow) {
        IDataValue cell = cell(aRow);
        if (cell.getValue() instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(getString(aRow).strip());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /** The integer of a present integral cell. */
    public long getLong(int aRow) {
        IDataValue cell = cell(aRow);
        return cell.getValue() instanceof Number n ? n.longValue() : (long) getDouble(aRow);
    }

    /** A column whose cells are stored typed, read straight from the column. */
    public static final class Direct extends KeyCellReader {

        private final IDataTableColumn column;

        Direct(IDataTableColumn aColumn, DataValueType aType) {
            super(aType);
            column = aColumn;
        }

        @Override
        IDataValue cell(int aRow) {
            return column.getDataValue(aRow);
        }
    }

    /** A union column, read from the member that holds the row; a member without the column reads missing. */
    public static final class Union extends KeyCellReader {

        private final KeyCellReader[] members;
        private final int[] starts;

        Union(UnionDataTable aUnion, int aColumn, DataValueType aType) {
            super(aType);
            members = new KeyCellReader[aUnion.memberCount()];
            starts = new int[members.length + 1];
            for (int m = 0; m < members.length; m++) {
                IDataTable member = aUnion.member(m);
                int column = aUnion.memberColumnOf(m, aColumn);
                members[m] = column < 0 ? null : of(member, column);
                starts[m + 1] = starts[m] + Math.toIntExact(member.getRowCount());
            }
        }

        @Override
        IDataValue cell(int aRow) {
            int m = 0;
            while (aRow >= starts[m + 1]) {
                m++;
            }
            return members[m] == null ? DataValueSupport.defaultForType(type())
                    : members[m].cell(aRow - starts[m]);
        }
    }

    /** Any other table, read cell by cell through the table. */
    public static final class Slow extends KeyCellReader {

        private final IDataTable table;
        private final int column;

        Slow(IDataTable aTable, int aColumn, DataValueType aType) {
            super(aType);
            table = aTable;
            column = aColumn;
        }

        @Override
        IDataValue cell(int aRow) {
            return table.getDataValue(aRow, column);
        }
    }
}
