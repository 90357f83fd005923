package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandClassifier;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.ComputedVector;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.DatasetExpressionCache;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Evaluator for {@code sequence}: the values of one {@code target} column as a list, in
 * row order or sorted by the optional {@code by=} keys.
 *
 * <ul>
 *   <li>dataset level (no {@code group=}): one list for the whole dataset, the same at
 *       every row.</li>
 *   <li>per-group ({@code group=}): each row gets the list of its group's values.</li>
 * </ul>
 *
 * <p>A null element in a list is rejected with an {@link ExpressionException}.
 */
public final class Sequence {

    public static final String NAME = "sequence";

    private Sequence() {
    }

    /**
     * Whether the call takes the grouped route (its {@code group=} key is present).
     *
     * @param c the call whose arguments are inspected
     * @return {@code true} when the {@code group=} key is present
     */
    public static boolean isGrouped(Expr.Call c) {
        return c.kwargs().get("group") != null;
    }

    /**
     * A parsed {@code sequence} form.
     *
     * @param target    the scalar column expression (never a list literal)
     * @param dataset   the {@code domain=} dataset, or {@code null} for the current table
     * @param filter    the optional {@code filter=} predicate
     * @param members   the group members ({@code group=}); empty = dataset-level
     * @param keys      the optional {@code by=} sort keys; empty = table order
     * @param policy    the {@code keep_missings=} policy
     * @param canonical the printed call, used in the memo key (see {@link #memoKey})
     */
    public record Spec(Expr target, @Nullable String dataset, @Nullable Expr filter,
                       List<GroupSplice.Member> members, List<SortKeys.Key> keys, GroupKeyPolicy policy,
                       String canonical) {

        public Spec {
            members = List.copyOf(members);
            keys = List.copyOf(keys);
        }

        /**
         * Evaluates this form against the run.
         *
         * @param run the run scope
         * @return the vector holding each row's ordered list of values
         * @throws ExpressionException when a null element occurs
         */
        public Vector evaluate(EvalRun run) {
            return Sequence.evaluate(this, run);
        }
    }

    /**
     * Parses and validates a {@code sequence} call.
     *
     * @param c the parsed {@code sequence} call
     * @return the spec
     * @throws ExpressionException for a missing {@code target}, a list target, an invalid
     *                             {@code group=} or {@code by=} key, or a
     *                             {@code keep_missings=} without {@code group=}
     */
    public static Spec spec(Expr.Call c) {
        if (!NAME.equals(c.name())) {
            throw new ExpressionException("not sequence: '" + c.name() + "'");
        }
        FunctionDescriptor descriptor = FunctionRegistry.descriptor(NAME);
        if (descriptor == null) {
            throw new ExpressionException("no registry function 'sequence'");
        }
        GroupedAggregate.rejectPositionalAfterTarget(NAME, c,
                "domain=, filter=, group=, by= and keep_missings=");
        List<@Nullable Expr> bound = ArgumentBinder.bind(descriptor, c);
        List<Parameter> params = descriptor.parameters();
        Expr targetArg = GroupedAggregate.slot(bound, params, "name");
        @Nullable String dataset = GroupedAggregate.readDataset(NAME,
                GroupedAggregate.slot(bound, params, "domain"));
        if (targetArg == null) {
            throw new ExpressionException("sequence requires its target: the column whose values "
                    + "are listed in order");
        }
        // A list literal is rejected before the target is read, so it never reaches readTarget.
        if (targetArg instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.LIST) {
            throw new ExpressionException("sequence takes one column, not a list of columns "
                    + "\u2014 distinct([...]) collects row tuples; sequence orders one "
                    + "column's values");
        }
        Expr target = GroupedAggregate.stripQualifier(
                GroupedAggregate.readTarget(NAME, targetArg, dataset), dataset);
        @Nullable Expr filter = GroupedAggregate.readFilter(NAME,
                GroupedAggregate.slot(bound, params, "filter"), dataset);
        filter = filter == null ? null : GroupedAggregate.stripQualifier(filter, dataset);
        List<GroupSplice.Member> members = GroupedAggregate.readGroup(NAME,
                GroupedAggregate.slot(bound, params, "group"), dataset, false);
        List<SortKeys.Key> keys = SortKeys.read(NAME,
                GroupedAggregate.slot(bound, params, "by"));
        // Only plain name members are checked as columns here; other forms of by= member are left
        // to SortKeys.
        for (SortKeys.Key key : keys) {
            if (key.member() instanceof GroupSplice.Name name) {
                GroupedAggregate.columnName(NAME, "by",
                        new Expr.Ref(name.name(), OperandClassifier.classify(name.name(), -1)),
                        dataset);
            }
        }
        Expr keepMissings = GroupedAggregate.slot(bound, params, "keep_missings");
        // Without a group= key there are no group keys whose missing values the policy could keep
        // or drop, so the argument is rejected rather than ignored.
        if (keepMissings != null && members.isEmpty()) {
            throw new ExpressionException("`keep_missings` on `sequence` requires a non-empty "
                    + "`group=`; with no grouping key it would have no effect");
        }
        GroupKeyPolicy policy = GroupedAggregate.readPolicy(NAME, keepMissings);
        return new Spec(target, dataset, filter, members, keys, policy, ExpressionPrinter.print(c));
    }

    /**
     * Evaluates a {@code sequence} spec, either at dataset level or per group.
     */
    private static Vector evaluate(Spec spec, EvalRun run) {
        EvaluationContext ctx = run.ctx();
        IDataTable t = ctx.getTable();
        boolean foreign = spec.dataset() != null;
        List<SortKeys.ResolvedKey> keys = resolvedKeys(spec, ctx, foreign);
        // Memoized per table, printed call and by= keys.
        if (spec.members().isEmpty()) {
            Object memo = ctx.getAggregateMemo().computeIfAbsent(
                    DatasetExpressionCache.keyOf(t, memoKey(spec.canonical(), keys),
                            ctx.getDomainPrefix()),
                    () -> datasetLevel(ctx, spec, keys));
            // The cast relies on the dataset-level memo entry always holding the Vector built by
            // datasetLevel; a different object under the same key would fail here.
            return (Vector) Objects.requireNonNull(memo, "the memo never stores null");
        }
        // The group names are resolved first; they are part of the memo key.
        List<String> names = GroupedAggregate.groupNames(NAME, spec.members(), ctx, foreign);
        Object memo = ctx.getAggregateMemo().computeIfAbsent(
                DatasetExpressionCache.keyOf(t, memoKey(
                        GroupedAggregate.memoKey(spec.canonical(), spec.members(), names), keys),
                        ctx.getDomainPrefix()),
                () -> perGroup(ctx, spec, names, keys));
        // The grouped memo key differs from the dataset-level one through the group names, so this
        // entry always holds the KeyedLists built by perGroup.
        GroupedAggregate.KeyedLists lists = (GroupedAggregate.KeyedLists)
                Objects.requireNonNull(memo, "the memo never stores null");
        // Rows whose key is absent share the one empty list.
        Map<Object, List<Object>> byKey = lists.byKey();
        GroupedAggregate.RowKey keyer = lists.keyer();
        // An empty map covers both a missing target table (KeyedLists.NONE) and a table where no
        // group block was formed, and every row then gets the empty list.
        if (byKey.isEmpty()) {
            return ConstVector.of(EMPTY, () -> NAME);
        }
        // A non-null keyer exists only for a domain= dataset; rows of the current table are looked
        // up by the identity key of their group columns instead.
        if (keyer != null) {
            // Foreign dataset: each row's key is computed from its own cells.
            var meta = t.getMetaData();
            return new ComputedVector(run.rowCount(), DataValueType.STRING,
                    row -> byKey.getOrDefault(keyer.of(meta, t, row), EMPTY));
        }
        // Read the same named group columns at the site and look up each row's identity key.
        IDataTable keyTable = GroupReadTable.of(ctx, names);
        int[] keyColumns = GroupKeyIdentity.columnIndices(keyTable.getMetaData(), names);
        return new ComputedVector(run.rowCount(), DataValueType.STRING,
                row -> byKey.getOrDefault(GroupKeyIdentity.identityKey(keyTable, keyColumns, row),
                        EMPTY));
    }

    /**
     * The memo key: the base, suffixed with the by= keys when there are any.
     *
     * @param base the base from {@link GroupedAggregate#memoKey} or the printed call
     * @param keys the resolved keys
     * @return the memo key
     */
    private static String memoKey(String base, List<SortKeys.ResolvedKey> keys) {
        // The by= keys are appended so that the same call sorted differently never reuses another
        // ordering's memo entry; with no keys the base stays unchanged.
        return keys.isEmpty() ? base : base + " by=" + keys;
    }

    /**
     * Resolves the by= keys and their column names against the context's prefix.
     *
     * @param spec    the spec
     * @param ctx     the site context
     * @param foreign whether a {@code domain=} dataset is targeted
     * @return the resolved keys
     */
    private static List<SortKeys.ResolvedKey> resolvedKeys(Spec spec, EvaluationContext ctx,
                                                            boolean foreign) {
        List<SortKeys.ResolvedKey> resolved =
                SortKeys.resolve(NAME, spec.keys(), ctx, foreign);
        List<SortKeys.ResolvedKey> out = new ArrayList<>(resolved.size());
        for (SortKeys.ResolvedKey key : resolved) {
            // Each column is rebuilt with the context's prefix applied, so the memo key and the
            // sort both use the prefixed name while direction and null placement stay the same.
            out.add(new SortKeys.ResolvedKey(
                    GroupedAggregate.resolvePrefix(key.column(), ctx), key.descending(),
                    key.nulls()));
        }
        return out;
    }

    /** The shared empty element list — absent keys and empty tables reuse the instance. */
    private static final List<Object> EMPTY = List.of();

    private static Vector datasetLevel(EvaluationContext ctx, Spec spec, List<SortKeys.ResolvedKey> keys) {
        boolean foreign = spec.dataset() != null;
        IDataTable table = GroupedAggregate.resolveTarget(ctx, spec.dataset(),
                GroupedAggregate.targetNames(spec.target(), SortKeys.columns(keys)));
        if (table == null) {
            return ConstVector.of(EMPTY, () -> NAME);
        }
        BitSet keep = GroupedAggregate.filterMask(ctx, table, spec.filter(), foreign);
        // The row count is capped at Integer.MAX_VALUE because rows are indexed by int; a table
        // with more rows than that only has its first Integer.MAX_VALUE rows listed.
        int rowCount = (int) Math.min(Integer.MAX_VALUE, table.getRowCount());
        IntFunction<IDataValue> cellAt = targetCells(ctx, table, spec.target(), foreign);
        List<Object> values = ordered(cellAt, table, keys, IndexHelper.Rows.all(rowCount), keep);
        ListValueGuard.requireNoNullElement(values, () -> NAME);
        return ConstVector.of(values, () -> NAME);
    }

    private static GroupedAggregate.KeyedLists perGroup(EvaluationContext ctx, Spec spec,
                                                         List<String> names,
                                                         List<SortKeys.ResolvedKey> keys) {
        boolean foreign = spec.dataset() != null;
        // The by= columns are read together with the target and group columns.
        List<String> read = new ArrayList<>(GroupedAggregate.targetNames(spec.target(), names));
        read.addAll(SortKeys.columns(keys));
        IDataTable table = GroupedAggregate.resolveTarget(ctx, spec.dataset(), read);
        if (table == null) {
            return GroupedAggregate.KeyedLists.NONE;
        }
        IntFunction<IDataValue> cellAt = targetCells(ctx, table, spec.target(), foreign);
        BitSet keep = GroupedAggregate.filterMask(ctx, table, spec.filter(), foreign);
        GroupedAggregate.SidedKey sided = foreign
                ? GroupedAggregate.sidedKey(ctx, NAME, table, names) : null;
        // For a foreign dataset, the grouping uses the sided key's grouped names rather than the
        // site's names.
        IndexHelper.Grouping grouping = IndexHelper.groupByPresent(table,
                sided != null ? sided.groupedNames() : names,
                GroupedAggregate.logContext(ctx, NAME), spec.policy());
        Map<Object, List<Object>> byKey = new LinkedHashMap<>();
        for (IndexHelper.GroupBlock block : grouping.blocks()) {
            List<Object> values = ordered(cellAt, table, keys, block, keep);
            Object key = block.key();
            ListValueGuard.requireNoNullElement(values, () -> NAME + " group " + key);
            // Two blocks with the same key would silently overwrite one list with the other, so a
            // repeated key is an error rather than a merge.
            if (byKey.put(key, values) != null) {
                throw GroupedAggregate.sharedKey(NAME, key);
            }
        }
        // Compatibility of the foreign key with the table is checked only after every block has
        // been built and checked for null elements.
        if (sided != null) {
            sided.requireCompatible(table);
        }
        return new GroupedAggregate.KeyedLists(byKey, sided != null ? sided.keyer() : null);
    }

    /**
     * Builds the ordered element values of one block: the rows kept by the filter, in
     * block order, sorted by the by= keys when present, then each row's target value
     * (numbers as their canonical text).
     *
     * @param cellAt the target cell source
     */
    private static List<Object> ordered(IntFunction<IDataValue> cellAt, IDataTable table,
                                         List<SortKeys.ResolvedKey> keys,
                                         IndexHelper.Rows rows, @Nullable BitSet keep) {
        // Compact the kept rows into an exact-size array.
        int rowsSize = rows.size();
        // The array starts at the full block size and is trimmed only when the filter drops rows;
        // with no filter mask, every row in the block is kept.
        int[] kept = new int[rowsSize];
        int size = 0;
        for (int i = 0; i < rowsSize; i++) {
            int r = rows.row(i);
            if (keep == null || keep.get(r)) {
                kept[size++] = r;
            }
        }
        if (size < kept.length) {
            kept = Arrays.copyOf(kept, size);
        }
        if (!keys.isEmpty()) {
            // Sorting happens after filtering, so only kept rows are ordered; with no keys, block
            // order is kept as it is.
            kept = SortKeys.sortRowsPlacingNulls(table, keys, kept);
        }
        List<Object> out = new ArrayList<>(kept.length);
        for (int r : kept) {
            IDataValue dv = cellAt.apply(r);
            Object value = CellOrder.valueOf(dv);
            // Numbers are stored as their canonical number text.
            out.add(value instanceof Number n ? ExprCompiler.canonicalNumberText(n) : value);
        }
        // An empty result reuses the shared EMPTY instance; a non-empty one is returned unmodifiable,
        // nulls kept for the caller's null-element check.
        return out.isEmpty() ? EMPTY : Collections.unmodifiableList(out);
    }

    /**
     * Returns the target cell at a row: a column's value, or the evaluated expression's
     * cell; a missing column or expression yields a computed missing value.
     */
    private static IntFunction<IDataValue> targetCells(EvaluationContext ctx, IDataTable table,
                                                                  Expr target, boolean foreign) {
        var meta = table.getMetaData();
        // A plain reference is read directly from its column; an operation reference, like any
        // other expression, is evaluated as a vector.
        if (target instanceof Expr.Ref ref && ref.kind() != OperandKind.OPERATION_REF) {
            int colIdx = meta.getColumnIndex(GroupedAggregate.resolvePrefix(ref.name(), ctx));
            if (colIdx < 0) {
                // A column missing from the table gives every row a computed missing value instead
                // of failing.
                return ignored -> ScalarSemantics.computedMissing();
            }
            IDataTableColumn column = table.getColumn(colIdx);
            return column::getDataValue;
        }
        Vector v = ExprCompiler.evaluateValueExpression(target,
                GroupedAggregate.targetContext(ctx, table, foreign, List.of(target)));
        if (v == null) {
            return ignored -> ScalarSemantics.computedMissing();
        }
        return row -> v.value(row).cell();
    }

}
