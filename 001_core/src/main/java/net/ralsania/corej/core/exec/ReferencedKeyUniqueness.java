package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.ComputedVector;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;

import org.jspecify.annotations.Nullable;

/**
 * Group-semantic evaluation of {@code referenced_key_is_unique} — the sibling of {@link ReferencedRecordCount}. It
 * evaluates, per row, whether the referenced dataset is unique on the key columns plus the row's key variable
 * column, reusing {@link ReferencedRecordCount}'s argument handling and table resolution, and produces a per-row
 * boolean. Verdicts are cached per (dataset, column) so each combination is scanned once.
 */
public final class ReferencedKeyUniqueness {
    /** The registered function name. */
    public static final String NAME = "referenced_key_is_unique";

    /** Argument positions shared with {@link ReferencedRecordCount}: the keys and the declared policy. */
    private static final int KEYS_POSITION = 2;
    private static final int KEEP_MISSINGS_POSITION = 3;

    private ReferencedKeyUniqueness() {
        // Utility
    }

    /** The group-key policy for a {@code keep_missing_group_keys} argument. */
    public static GroupKeyPolicy policy(@Nullable Expr keepMissings) {
        return GroupedAggregate.readPolicy(NAME, keepMissings).keepMissings()
                ? GroupKeyPolicy.FOLD_BLANK_KEYS : GroupKeyPolicy.DROP_MISSING_KEYS;
    }

    /** Plan-time validation: the shared key arguments plus a resolvable policy declaration. */
    public static void checkCall(Expr.Call call) {
        ReferencedRecordCount.checkKeys(call);
        FunctionDescriptor descriptor = Objects.requireNonNull(FunctionRegistry.descriptor(NAME));
        List<@Nullable Expr> bound = ArgumentBinder.bind(descriptor, call);
        // The policy is resolved only for its side effect: readPolicy rejects an invalid
        // declaration at plan time.
        policy(bound.size() > KEEP_MISSINGS_POSITION ? bound.get(KEEP_MISSINGS_POSITION) : null);
    }

    /** Drops the parts belonging to the keys argument, whether passed positionally or as {@code keys=}. */
    public static <T> List<T> withoutKeys(Expr.Call call, List<T> parts) {
        List<T> out = new ArrayList<>(parts.size());
        int i = 0;
        // Positional args and parts advance together; the part at KEYS_POSITION is consumed but
        // not kept.
        for (int a = 0; a < call.args().size() && i < parts.size(); a++, i++) {
            if (a != KEYS_POSITION) {
                out.add(parts.get(i));
            }
        }
        // Keyword parts follow the positional ones in kwargs iteration order; a keys= part is
        // consumed but not kept.
        for (String keyword : call.kwargs().keySet()) {
            if (i < parts.size() && !"keys".equals(keyword)) {
                out.add(parts.get(i));
            }
            i++;
        }
        return out;
    }

    /**
     * Evaluates the function per row. A row with no dataset name, or with a per-row key variable that yields no
     * column, is missing. Verdicts are memoized per (dataset, column).
     */
    public static Vector evaluate(EvalRun run, Vector dataset, ReferencedRecordCount.KeyVariable keyVariable,
            List<GroupSplice.Member> keys, GroupKeyPolicy policy) {
        EvaluationContext ctx = run.ctx();
        DatasetResolver resolver = ctx.getDatasetResolver();
        int rowCount = run.rowCount();
        List<String> keyNames = ReferencedRecordCount.keyNames(NAME, keys, ctx);
        Map<String, @Nullable Boolean> verdicts = new HashMap<>();
        Object[] cells = new Object[rowCount];
        for (int row = 0; row < rowCount; row++) {
            String datasetText = ReferencedRecordCount.text(dataset.value(row).cell());
            String column = keyVariable.perRow() == null ? null
                    : ReferencedRecordCount.text(keyVariable.perRow().value(row).cell());
            // Without a dataset there is nothing to judge, and a per-row key variable that gives
            // no column cannot name a pointer, so both cases are missing.
            if (datasetText == null || (keyVariable.perRow() != null && column == null)) {
                cells[row] = ScalarSemantics.computedMissing();
                continue;
            }
            // The NUL separator keeps distinct (dataset, column) pairs from joining into the same
            // key. A null column shares the empty-string entry.
            String key = datasetText + "\0" + (column == null ? "" : column);
            // A null verdict is not stored by computeIfAbsent, so a dataset that resolves to no
            // tables is looked up again on each row.
            Boolean verdict = verdicts.computeIfAbsent(key,
                    s -> verdict(resolver, datasetText, column, keyVariable.candidates(), keyNames, policy));
            cells[row] = verdict == null ? ScalarSemantics.computedMissing() : verdict;
        }
        return new ComputedVector(rowCount, DataValueType.BOOLEAN, row -> cells[row]);
    }

    /**
     * One (dataset, column) verdict: whether the tables named {@code dataset} carry no repeated key tuple across them.
     * {@code null} when the dataset resolves to no tables. Under {@link GroupKeyPolicy#DROP_MISSING_KEYS}, tables
     * missing the pointer column or a key column are left out of the verdict.
     */
    private static @Nullable Boolean verdict(@Nullable DatasetResolver resolver, String dataset,
            @Nullable String column, @Nullable List<String> candidates, List<String> keyNames, GroupKeyPolicy policy) {
        List<IDataTable> tables = ReferencedRecordCount.tablesNamed(resolver, dataset);
        if (tables.isEmpty()) {
            return null;
        }
        List<IDataTable> judged = new ArrayList<>(tables.size());
        List<List<@Nullable String>> tuples = new ArrayList<>(tables.size());
        for (IDataTable table : tables) {
            String pointer = column;
            // With no per-row column, each table picks its own pointer column from the candidates,
            // so different tables may use different pointers.
            if (pointer == null && candidates != null && resolver != null) {
                pointer = ReferencedRecordCount.candidateColumn(table, resolver, candidates);
            }
            // A table is absent when the pointer column is unresolved or missing, or a key column is missing.
            boolean absent = pointer == null || table.getMetaData().getColumnIndex(pointer) < 0;
            for (String key : keyNames) {
                absent |= table.getMetaData().getColumnIndex(key) < 0;
            }
            // Under other policies an absent table is still judged, keeping its null or missing
            // pointer and key columns in the tuple.
            if (absent && policy == GroupKeyPolicy.DROP_MISSING_KEYS) {
                continue;
            }
            List<@Nullable String> tuple = new ArrayList<>(keyNames.size() + 1);
            tuple.addAll(keyNames);
            tuple.add(pointer); // the pointer column joins the key tuple, even when null
            judged.add(table);
            tuples.add(tuple);
        }
        // Unique means no key tuple repeats across all the judged tables together. If every table
        // was dropped, the verdict comes from an empty list.
        return !GroupSemantics.hasDuplicateKeyAcross(judged, tuples, policy);
    }
}
