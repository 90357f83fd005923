package net.ralsania.corej.core.expr.eval;

import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.DataValueType;

/** A column of the table read as a vector; the data stays in the table. */
public final class ColumnVector implements Vector {

    private final IDataTableColumn column;
    private final DataValueType type;

    public ColumnVector(IDataTableColumn aColumn, DataValueType aType) {
        column = aColumn;
        type = aType;
    }

    @Override
    public TypedValue value(int aRow) {
        // The cell is read on every call; nothing is kept, and the type is the one given, not
        // taken from the column.
        return TypedValue.typedCell(type, column.getDataValue(aRow));
    }

    @Override
    public DataValueType declaredType() {
        return type;
    }
}
