package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

/**
 * What an ADaM dataset's structure is read from: its column names.
 */
final class AdamStructureContext {

    private AdamStructureContext() {
    }

    /** The column names in column order; a column without a name gives null. */
    static Iterable<@Nullable String> columnNamesOf(DataTableMeta aMeta) {
        // Filled in column order, so position i holds the name of column i. Null names are kept to
        // keep the positions aligned.
        List<@Nullable String> names = new ArrayList<>(aMeta.getColumnCount());
        for (int i = 0; i < aMeta.getColumnCount(); i++) {
            names.add(aMeta.getColumn(i).getName());
        }
        return names;
    }
}
