package net.ralsania.corej.core.expr.eval;

import java.util.Objects;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/** Keys of the dataset-level results memoised for a run: the table's content, the canonical expression, the prefix. */
public final class DatasetExpressionCache {

    private DatasetExpressionCache() {
    }

    /** A memo key; equal keys name the same result. */
    public record Key(IDataTable table, long generation, String canonical, @Nullable String domainPrefix) {

        @Override
        public boolean equals(Object aOther) {
            // The table is matched by identity, not by equality. A different content generation
            // read from the same table makes a different key.
            return aOther instanceof Key k && k.table == table && k.generation == generation
                    && k.canonical.equals(canonical) && Objects.equals(k.domainPrefix, domainPrefix);
        }

        @Override
        public int hashCode() {
            // Generation and prefix are left out of the hash, which keeps it consistent with
            // equals. Keys differing only there share a bucket and are told apart by equals.
            return System.identityHashCode(table) * 31 + canonical.hashCode();
        }
    }

    public static Key keyOf(IDataTable aTable, String aCanonical, @Nullable String aDomainPrefix) {
        return new Key(aTable, aTable.contentGeneration(), aCanonical, aDomainPrefix);
    }
}
