package net.ralsania.corej.core.exec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.merge.KeyMatchIndex;
import net.ralsania.datatable.merge.MergeStandard;

/**
 * The merged views of one dataset, shared by the rules that declare the same merges. A view key holds only the merge
 * descriptions, so one cache serves the rules of one dataset. A build that fails is not kept: the next rule asking
 * for the view builds it again and meets the same refusal.
 */
public final class JoinCache {

    private final MergeStandard standard;
    /**
     * ConcurrentHashMap.computeIfAbsent runs the build at most once per key while other callers of
     * that key wait. The build must not ask this cache for another view, or the map throws
     * IllegalStateException on the recursive update.
     */
    private final Map<MergedEvaluation.ViewKey, MergedEvaluation.Built> views = new ConcurrentHashMap<>();

    public JoinCache(MergeStandard aStandard) {
        standard = aStandard;
    }

    /** The standard of the study, which decides the subject keys of SUPP and RELREC records. */
    public MergeStandard mergeStandard() {
        return standard;
    }

    /** The view of the key, built by {@code aBuild} when no rule built it before. */
    MergedEvaluation.Built mergedView(MergedEvaluation.ViewKey aKey, Supplier<MergedEvaluation.Built> aBuild) {
        // computeIfAbsent records nothing when the build throws, so a refusal is never cached.
        return views.computeIfAbsent(aKey, k -> aBuild.get());
    }

    /** The indexes referenced-dataset functions build over the study's datasets, shared by the rules of a run. */
    public static final class SharedIndexCache {

        /**
         * A table and a shape together make one entry. Two shapes over one table are built and
         * kept apart.
         */
        private record Key(IDataTable table, String shape) {
        }

        private final Map<Key, KeyMatchIndex> indexes = new ConcurrentHashMap<>();

        /** The index of the table under the shape, built once by {@code aBuild}; a failed build is not kept. */
        public KeyMatchIndex getOrBuildPointerIndex(IDataTable aTable, String aShape,
                Function<IDataTable, KeyMatchIndex> aBuild) {
            // As with views, a build that throws leaves no entry, and a build must not call back
            // into this map.
            return indexes.computeIfAbsent(new Key(aTable, aShape), k -> aBuild.apply(aTable));
        }
    }
}
