// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** One column of a table. */
public interface IDataTableColumn {

    long getRowCount();

    @Nullable Object getValue(long aRow);

    IDataValue getDataValue(long aRow);

    /** Whether every cell is missing or blank text. */
    default boolean isBlank() {
        for (long r = 0; r < getRowCount(); r++) {
            IDataValue cell = getDataValue(r);
            String text = cell.getValueAsString();
            if (!cell.isMissingOrInvalid() && text != null && !text.isBlank()) {
                return false;
            }
        }
        return true;
    }
}
