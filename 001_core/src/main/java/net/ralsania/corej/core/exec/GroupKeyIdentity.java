package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

/**
 * The identity of a row's group key, comparable across tables: a number by its canonical text (so 1 and 1.0 and the
 * text "1" key alike), a missing or blank cell as the empty text, other text as written.
 */
public final class GroupKeyIdentity {

    private GroupKeyIdentity() {
    }

    /** Whether the table has the column and every cell of it is missing or blank. */
    public static boolean isBlank(IDataTable aTable, String aColumn) {
        int column = aTable.getMetaData().getColumnIndex(aColumn);
        // A column the table lacks is not blank here, unlike identityKey, where a lacking column
        // reads as blank.
        if (column < 0) {
            return false;
        }
        // Stops at the first filled cell. A table with the column but no rows counts as blank.
        for (long r = 0; r < aTable.getRowCount(); r++) {
            if (!cellIdentity(aTable.getDataValue(r, column)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The index of each name in the table, -1 for a name it lacks. */
    public static int[] columnIndices(DataTableMeta aMeta, List<String> aNames) {
        int[] out = new int[aNames.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = aMeta.getColumnIndex(aNames.get(i));
        }
        return out;
    }

    /** The key of a row over the columns; a column the table lacks reads as blank. */
    public static Object identityKey(IDataTable aTable, int[] aColumns, int aRow) {
        List<String> key = new ArrayList<>(aColumns.length);
        for (int column : aColumns) {
            // An index of -1 reads as the empty text, the same as a blank cell.
            key.add(column < 0 ? "" : cellIdentity(aTable.getDataValue(aRow, column)));
        }
        // A List key compares element by element, so keys built from different tables match.
        // Number 1.0 in one table and text "1" in another both key as ["1"].
        return key;
    }

    static String cellIdentity(IDataValue aCell) {
        // Missing or invalid cells are tested before the number branch, so they never reach
        // canonicalNumberText.
        if (aCell.isMissingOrInvalid()) {
            return "";
        }
        if (aCell.getValue() instanceof Number n) {
            return ExprCompiler.canonicalNumberText(n);
        }
        String text = aCell.getValueAsString();
        // Text is kept as written, untrimmed, so " A" and "A" key apart; only blank text becomes
        // the empty text.
        return text == null || text.isBlank() ? "" : text;
    }
}
