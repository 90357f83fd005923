package net.ralsania.corej.core.exec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.GroupKeyPolicy;

import org.jspecify.annotations.Nullable;

/** Key questions asked of the records of several tables together. */
public final class GroupSemantics {

    private GroupSemantics() {
    }

    /**
     * Whether two records, of one table or of two, carry the same key. Table i is keyed by the columns of tuple i (a
     * null or absent column reads blank); under {@link GroupKeyPolicy#DROP_MISSING_KEYS} a record with a blank key
     * component takes no part, under {@link GroupKeyPolicy#FOLD_BLANK_KEYS} blank components are equal.
     */
    public static boolean hasDuplicateKeyAcross(List<IDataTable> aTables, List<List<@Nullable String>> aTuples,
            GroupKeyPolicy aPolicy) {
        // Keys are compared with List equality, so two records match only when every component
        // matches in order.
        Set<Object> seen = new HashSet<>();
        for (int t = 0; t < aTables.size(); t++) {
            IDataTable table = aTables.get(t);
            // A null name becomes index -1, which the key reads as blank, the same as a column the
            // table lacks.
            int[] columns = aTuples.get(t).stream()
                    .mapToInt(n -> n == null ? -1 : table.getMetaData().getColumnIndex(n)).toArray();
            for (int r = 0; r < table.getRowCount(); r++) {
                @SuppressWarnings("unchecked")
                List<String> key = (List<String>) GroupKeyIdentity.identityKey(table, columns, r);
                // One set spans all tables, so a key repeated inside a single table also counts.
                // When keepMissings() is false, a key with any "" component is skipped before it
                // is added.
                if ((aPolicy.keepMissings() || !key.contains("")) && !seen.add(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
