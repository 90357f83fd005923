/*
 * Registers the ordered and extreme-value functions with FunctionRegistry. Each descriptor carries
 * a planner that runs once per call when a rule compiles. The planner checks and binds the call's
 * arguments there and returns the EvalFunction used at each run. The sort readers share one path:
 * sortReader builds the plan, order() splits the run's rows into sorted groups, and a Judge sets
 * the answer bits. The value functions pass a per-group callback to GroupReaders.aggregate. The
 * referenced-dataset functions bind their operands and hand them to ReferencedRecordCount or
 * ReferencedKeyUniqueness.
 */
package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.EvalFunction;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor.Kind;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.expr.eval.Primitives;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.corej.core.model.NextRecordRelation;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The functions that read rows in order or by their extreme: the sort readers ({@code is_sorted_by},
 * {@code empty_within_except_last_row}, {@code has_next_corresponding_record}, {@code is_last_in_group}, ordered by
 * {@code by=} within the groups of {@code within=}), {@code sequence}, {@code max}, {@code max_date},
 * {@code min_date}, {@code group_first}/{@code group_last}, {@code referenced_record_count} and
 * {@code referenced_key_is_unique}.
 */
public final class OrderedReaders {

    private static final ExprType ANY = ExprType.Primitive.ANY;
    private static final ExprType BOOLEAN = ExprType.Primitive.BOOLEAN;

    private OrderedReaders() {
    }

    /**
     * Each entry pairs a name, a kind, a result type, a planner and its parameters. asAggregate()
     * marks the entries that compute one value per group.
     */
    public static void register() {
        // Only is_sorted_by takes several by= keys; sortReader holds the other sort readers to a
        // single key.
        sortReader("is_sorted_by", OrderedReaders::isSortedBy, Parameter.name("target"),
                Parameter.optional(SortKeys.PARAMETER, ANY), Parameter.optional("within", ANY),
                Parameter.optional("keep_missings", BOOLEAN));
        sortReader("empty_within_except_last_row", OrderedReaders::emptyExceptLast, Parameter.name("name"),
                Parameter.optional(SortKeys.PARAMETER, ANY), Parameter.optional("within", ANY));
        sortReader("has_next_corresponding_record", OrderedReaders::nextCorresponds, Parameter.name("name"),
                Parameter.name("value"), Parameter.optional(SortKeys.PARAMETER, ANY), Parameter.optional("within", ANY),
                Parameter.optional("relation", ExprType.Primitive.TEXT));
        // The last index of each sorted group is set. A row outside every within= group forms a
        // group of one, so it is set as well.
        sortReader("is_last_in_group", c -> (order, rows) -> {
            for (int[] group : order.groups()) {
                rows.set(group[group.length - 1]);
            }
        }, Parameter.optional(SortKeys.PARAMETER, ANY), Parameter.optional("within", ANY));
        // The Sequence spec is read once, when the call compiles. The run function ignores its
        // argument vectors and evaluates that spec against the run.
        FunctionRegistry.register(FunctionDescriptor.planned(Sequence.NAME, Kind.VALUE, new ExprType.ListOf(ANY),
                c -> {
                    Sequence.Spec spec = Sequence.spec(c);
                    return (run, args) -> spec.evaluate(run);
                }, Parameter.required("name", ANY), Parameter.optional("domain", ExprType.Primitive.DATASET_REFERENCE),
                Parameter.optional("filter", BOOLEAN), Parameter.optional("group", ANY),
                Parameter.optional(SortKeys.PARAMETER, ANY), Parameter.optional("keep_missings", BOOLEAN))
                .asAggregate());
        // GroupReaders.aggregate calls the lambda with the rows of one group at a time. The value
        // vector is required here, because max reads every row's cell from it.
        FunctionRegistry.register(FunctionDescriptor.planned("max", Kind.VALUE, ANY,
                c -> GroupReaders.aggregate(GroupReaders.Aggregate.read(c, true), DataValueType.STRING, null,
                        (ctx, t, v, rows) -> max(Objects.requireNonNull(v), rows)),
                GroupReaders.aggregateParameters(true)).asAggregate());
        dateExtreme("max_date", true);
        dateExtreme("min_date", false);
        groupEnd("group_first", true);
        groupEnd("group_last", false);
        // The parameter order here fixes the bound indices 0 to 4 that referencedRecordCount
        // reads. Reordering these parameters would shift those indices.
        FunctionRegistry.register(FunctionDescriptor.planned(ReferencedRecordCount.NAME, Kind.VALUE,
                ExprType.Primitive.NUMBER, OrderedReaders::referencedRecordCount,
                Parameter.required(ReferencedRecordCount.DATASET_PARAMETER, ExprType.Primitive.TEXT),
                Parameter.required(ReferencedRecordCount.VALUE_PARAMETER, ANY),
                Parameter.required(ReferencedRecordCount.KEY_VARIABLE_PARAMETER, ANY),
                Parameter.optional(ReferencedRecordCount.KEYS_PARAMETER, ANY),
                Parameter.optional(ReferencedRecordCount.FILTER_PARAMETER, BOOLEAN)));
        // Bound indices 0 to 3 in referencedKeyIsUnique follow this parameter order, with
        // keep_missings last.
        FunctionRegistry.register(FunctionDescriptor.planned(ReferencedKeyUniqueness.NAME, Kind.VALUE, BOOLEAN,
                OrderedReaders::referencedKeyIsUnique,
                Parameter.required(ReferencedRecordCount.DATASET_PARAMETER, ExprType.Primitive.TEXT),
                Parameter.required(ReferencedRecordCount.KEY_VARIABLE_PARAMETER, ANY),
                Parameter.optional(ReferencedRecordCount.KEYS_PARAMETER, ANY),
                Parameter.optional("keep_missings", BOOLEAN)));
    }

    // ---- The sort readers ---------------------------------------------------------------------------------------

    /** The rows of a run in their groups, each group ordered by the sort keys; the table holds the names read. */
    private record Order(IDataTable table, List<int[]> groups) {

        /** The cell of a column at a row; a column the table lacks reads missing. */
        TypedValue value(String aColumn, int aRow) {
            // getColumnIndex is negative for a column the table lacks. That case takes the STRING
            // default value instead of reading a cell.
            int c = table.getMetaData().getColumnIndex(aColumn);
            IDataValue cell = c < 0 ? DataValueSupport.defaultForType(
                    DataValueType.STRING) : table.getDataValue(aRow, c);
            return TypedValue.typedCell(cell.getType(), cell);
        }
    }

    /** A sort reader's answer, set into the rows of the run. */
    private interface Judge {
        /**
         * The BitSet arrives all clear, so a row the judge leaves unset reads false.
         */
        void judge(Order aOrder, BitSet aRows);
    }

    /** A sort reader: by=, within= and keep_missings= read and checked when the rule compiles. */
    private static void sortReader(String aName, Function<Expr.Call, Judge> aPlan,
            Parameter... aParameters) {
        // This planner runs at rule compile time. Argument errors are therefore raised before any
        // data is read.
        FunctionRegistry.register(FunctionDescriptor.planned(aName, Kind.PREDICATE, BOOLEAN, call -> {
            // A single-key reader accepts only one by= key, so it goes through checkSingleKeyCall.
            // is_sorted_by goes through the multi-key check.
            boolean single = !aName.equals("is_sorted_by");
            if (single) {
                SortKeys.checkSingleKeyCall(call);
            } else {
                SortKeys.checkSortKeyCall(call);
            }
            // The lookup succeeds because this descriptor is registered before any call to it can
            // compile.
            FunctionDescriptor d = Objects.requireNonNull(FunctionRegistry.descriptor(aName));
            List<@Nullable Expr> bound = ArgumentBinder.bind(d, call);
            Expr by = GroupedAggregate.slot(bound, d.parameters(), SortKeys.PARAMETER);
            // A single-key reader wraps its one by= operand into a list of one key. is_sorted_by
            // reads its full key list.
            List<SortKeys.Key> keys = single ? List.of(new SortKeys.Key(SortKeys.single(aName, by), false, null))
                    : SortKeys.read(aName, by);
            List<GroupSplice.Member> within = GroupedAggregate.readMembers(aName, "within",
                    GroupedAggregate.slot(bound, d.parameters(), "within"), null, false);
            GroupKeyPolicy policy = GroupedAggregate.readPolicy(aName,
                    GroupedAggregate.slot(bound, d.parameters(), "keep_missings"));
            // This collects the columns written bare in name-slot parameters, such as target=,
            // name= and value=. The table built by order() then holds the columns the judges read.
            List<String> read = new ArrayList<>();
            for (Parameter p : d.parameters()) {
                if (p.nameSlot() && GroupedAggregate.slot(bound, d.parameters(), p.name()) instanceof Expr.Ref r) {
                    read.add(GroupedAggregate.columnName(aName, p.name(), r, null));
                }
            }
            // The judge is built once per call and captured; only the grouping is redone at each
            // run.
            Judge judge = aPlan.apply(call);
            return (run, args) -> {
                BitSet rows = new BitSet(run.rowCount());
                // The grouping is rebuilt at every run because column prefixes and the read table
                // come from that run's context.
                judge.judge(order(run, aName, within, policy, keys, read), rows);
                return rows;
            };
        }, aParameters));
    }

    /** The groups of within= (a row with a blank group key stands alone), each ordered by the keys. */
    private static Order order(EvalRun aRun, String aFunction, List<GroupSplice.Member> aWithin,
            GroupKeyPolicy aPolicy, List<SortKeys.Key> aKeys, List<String> aRead) {
        EvaluationContext ctx = aRun.ctx();
        // The within= members are expanded to the column names the grouping keys on.
        List<String> names = GroupSplice.splice(aFunction, "within= member", aWithin, ctx, false,
                "a within= member is a column of the dataset, written bare");
        List<SortKeys.ResolvedKey> keys = new ArrayList<>();
        // Each resolved key keeps its direction and null placement. Only its column gets the
        // dataset prefix resolved.
        for (SortKeys.ResolvedKey key : SortKeys.resolve(aFunction, aKeys, ctx, false)) {
            keys.add(new SortKeys.ResolvedKey(GroupedAggregate.resolvePrefix(key.column(), ctx), key.descending(),
                    key.nulls()));
        }
        // The read table holds the within= columns, then the sort-key columns, then the columns
        // the judge reads. A column the judge reads but this list omitted would fall to the STRING
        // default in Order.value.
        List<String> read = new ArrayList<>(names);
        read.addAll(SortKeys.columns(keys));
        aRead.forEach(n -> read.add(GroupedAggregate.resolvePrefix(n, ctx)));
        IDataTable table = GroupReadTable.of(ctx, read);
        // groupByPresent applies the keep_missings policy. A row whose group key it does not keep
        // belongs to no block, so blockOf returns a negative number for it.
        IndexHelper.Grouping grouping = IndexHelper.groupByPresent(table, names,
                GroupedAggregate.logContext(ctx, aFunction), aPolicy);
        List<int[]> groups = new ArrayList<>();
        for (IndexHelper.GroupBlock block : grouping.blocks()) {
            int[] rows = new int[block.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = block.row(i);
            }
            // Each block's rows are sorted by the resolved keys, with missing key values placed as
            // each key directs.
            groups.add(SortKeys.sortRowsPlacingNulls(table, keys, rows));
        }
        // Rows left out of every block are appended as groups of one. For example, with four rows
        // and a blank within= key on row 2, the groups end with [2].
        for (int r = 0; r < aRun.rowCount(); r++) {
            if (grouping.blockOf(r) < 0) {
                groups.add(new int[] {r});
            }
        }
        return new Order(table, groups);
    }

    /** Each row whose target is not below the target of the row before it in by= order (missing ones skipped). */
    private static Judge isSortedBy(Expr.Call aCall) {
        String target = GroupReaders.column(aCall, "target");
        return (order, rows) -> {
            for (int[] group : order.groups()) {
                // last holds the most recent present target in the group and restarts at null for
                // each group.
                TypedValue last = null;
                for (int row : group) {
                    TypedValue v = order.value(target, row);
                    // c is null for a group's first present value, for a missing target, or when
                    // compare gives null. All three cases mark the row. For targets 3, missing, 2,
                    // the rows read true, true, false, because 3 > 2 on the third row.
                    Integer c = last == null || v.isMissing() ? null : Primitives.compare(last, v);
                    rows.set(row, c == null || c <= 0);
                    // A missing target leaves last unchanged. The next present value is therefore
                    // compared across the gap.
                    last = v.isMissing() ? last : v;
                }
            }
        };
    }

    /** The last row of each group, and every row whose name is empty. */
    private static Judge emptyExceptLast(Expr.Call aCall) {
        String name = GroupReaders.column(aCall, "name");
        return (order, rows) -> {
            for (int[] group : order.groups()) {
                for (int i = 0; i < group.length; i++) {
                    // The last row of a group always holds. Another row holds only when its name
                    // cell's identity is empty. For names "A", "", "B", the rows read false, true,
                    // true.
                    rows.set(group[i], i == group.length - 1
                            || GroupKeyIdentity.cellIdentity(order.value(name, group[i]).cell()).isEmpty());
                }
            }
        };
    }

    /** Each row whose name relates (relation=, equal by default) to the value of the next row; the last row too. */
    private static Judge nextCorresponds(Expr.Call aCall) {
        String name = GroupReaders.column(aCall, "name");
        String value = GroupReaders.column(aCall, "value");
        NextRecordRelation relation = relation(aCall);
        return (order, rows) -> {
            for (int[] group : order.groups()) {
                for (int i = 0; i < group.length; i++) {
                    // Because of the short-circuit, group[i + 1] is read only when row i is not
                    // the last. The index never runs past the group.
                    rows.set(group[i], i == group.length - 1 || holds(relation, order.value(name, group[i]),
                            order.value(value, group[i + 1])));
                }
            }
        };
    }

    private static NextRecordRelation relation(Expr.Call aCall) {
        // Only a literal equal to some relation's JSON spelling is accepted. Any other expression
        // is refused when the rule compiles, whatever it would evaluate to.
        Expr written = aCall.kwargs().get("relation");
        if (written == null) {
            return NextRecordRelation.EQUAL;
        }
        for (NextRecordRelation r : NextRecordRelation.values()) {
            if (written instanceof Expr.Lit l && r.getJsonValue().equals(l.value())) {
                return r;
            }
        }
        throw new ExpressionException(aCall.name() + " relation= is one of " + NextRecordRelation.SPELLINGS
                + ", not " + ExpressionPrinter.print(written));
    }

    private static boolean holds(NextRecordRelation aRelation, TypedValue aMine, TypedValue aNext) {
        // EQUAL and NOT_EQUAL use Primitives.equal, and NOT_EQUAL negates its result. The ordering
        // relations go through compare.
        if (aRelation == NextRecordRelation.EQUAL || aRelation == NextRecordRelation.NOT_EQUAL) {
            return Primitives.equal(aMine, aNext) == (aRelation == NextRecordRelation.EQUAL);
        }
        Integer c = Primitives.compare(aMine, aNext);
        // A null comparison, where the two values cannot be ordered, never holds. The default
        // branch applies >= to the one remaining ordering relation.
        return c != null && switch (aRelation) {
            case LESS -> c < 0;
            case LESS_OR_EQUAL -> c <= 0;
            case GREATER -> c > 0;
            default -> c >= 0;
        };
    }

    // ---- Extremes and ends of groups -----------------------------------------------------------------------------

    /** The greatest present value: by number when every one is a number, else by text. */
    private static @Nullable Object max(Vector aValues, int[] aRows) {
        // Every candidate text is kept so the text comparison can take over once a non-number
        // turns up.
        List<String> texts = new ArrayList<>();
        Number greatest = null;
        boolean numeric = true;
        for (int row : aRows) {
            IDataValue cell = aValues.value(row).cell();
            // A null candidate leaves the cell out of both the numeric and the text extreme.
            String candidate = Extremes.extremeCandidate(cell);
            if (candidate != null) {
                texts.add(candidate);
                if (cell.getValue() instanceof Number n) {
                    // The comparison is by doubleValue, and a tie keeps the earlier number. For 2,
                    // 5 and 5.0, the answer is the first 5.
                    greatest = greatest == null || n.doubleValue() > greatest.doubleValue() ? n : greatest;
                } else {
                    // One non-numeric candidate switches the whole group to the text extreme. For
                    // 3 and "x", the text extreme is taken over "3" and "x".
                    numeric = false;
                }
            }
        }
        // A group with no candidates stays numeric with greatest null, so it yields null.
        return numeric ? greatest : Extremes.genericStringExtreme(texts, true);
    }

    /** max_date/min_date(name, …, missing_values="skip"|"indeterminate"): the extreme of ISO dates by their span. */
    private static void dateExtreme(String aName, boolean aMax) {
        FunctionRegistry.register(FunctionDescriptor.planned(aName, Kind.VALUE, ExprType.Primitive.DATE, c -> {
            // missing_values= must be a literal "skip" or "indeterminate". When it is absent,
            // indeterminate stays false.
            Expr missing = c.kwargs().get("missing_values");
            if (missing != null && !(missing instanceof Expr.Lit l
                    && ("skip".equals(l.value()) || "indeterminate".equals(l.value())))) {
                throw new ExpressionException(aName + " missing_values= is \"skip\" or \"indeterminate\", not "
                        + ExpressionPrinter.print(missing));
            }
            boolean indeterminate = missing instanceof Expr.Lit l && "indeterminate".equals(l.value());
            return GroupReaders.aggregate(GroupReaders.Aggregate.read(c, true), DataValueType.STRING, null,
                    (ctx, t, v, rows) -> {
                        // The accumulator is created per group, so no state carries from one group
                        // to the next.
                        Extremes.DateExtreme extreme = new Extremes.DateExtreme(aMax, indeterminate, true);
                        for (int row : rows) {
                            extreme.addCell(Objects.requireNonNull(v).value(row).cell());
                        }
                        return extreme.result();
                    });
        }, GroupReaders.aggregateParameters(true, Parameter.optional("missing_values", ExprType.Primitive.TEXT)))
                .asAggregate());
    }

    /**
     * group_first/group_last(name, group=, by=, ties=): the value at the first or last row of the group in by=
     * order; rows tying on every key are broken by ties= (the first or last of them in the table, or missing
     * unless they agree).
     */
    private static void groupEnd(String aName, boolean aFirst) {
        FunctionRegistry.register(FunctionDescriptor.planned(aName, Kind.VALUE, ANY, c -> {
            // The by= keys are read once, at compile time. They are resolved against the run's
            // context only in end().
            List<SortKeys.Key> keys = SortKeys.read(aName, c.kwargs().get(SortKeys.PARAMETER));
            Expr ties = c.kwargs().get("ties");
            // Without ties=, group_first breaks ties by "first" and group_last by "last". A
            // literal outside GroupedAggregate.TIES leaves tie null. tie is null only when ties=
            // was written, so requireNonNull holds in the message below.
            String tie = ties == null ? (aFirst ? "first" : "last") : ties instanceof Expr.Lit l
                    && GroupedAggregate.TIES.contains(String.valueOf(l.value())) ? String.valueOf(l.value()) : null;
            if (tie == null) {
                throw new ExpressionException(aName + " ties= is one of " + GroupedAggregate.TIES + ", not "
                        + ExpressionPrinter.print(Objects.requireNonNull(ties)));
            }
            return GroupReaders.aggregate(GroupReaders.Aggregate.read(c, true), DataValueType.STRING, null,
                    (ctx, t, v, rows) -> end(ctx, t, Objects.requireNonNull(v), rows, keys, aFirst, tie));
        }, GroupReaders.aggregateParameters(true, Parameter.optional(SortKeys.PARAMETER, ANY),
                Parameter.optional("ties", ExprType.Primitive.TEXT))).asAggregate());
    }

    private static @Nullable Object end(EvaluationContext aCtx, IDataTable aTable, Vector aValues, int[] aRows,
            List<SortKeys.Key> aKeys, boolean aFirst, String aTie) {
        // An empty group yields null.
        if (aRows.length == 0) {
            return null;
        }
        List<SortKeys.ResolvedKey> keys = SortKeys.resolve("group_first", aKeys, aCtx, false);
        int[] sorted = SortKeys.sortRowsPlacingNulls(aTable, keys, aRows);
        int[] columns = GroupKeyIdentity.columnIndices(aTable.getMetaData(), SortKeys.columns(keys));
        // The end row is the first or the last of the sorted rows. Its identity key over the
        // sort-key columns marks which rows tie with it.
        int end = sorted[aFirst ? 0 : sorted.length - 1];
        Object endKey = GroupKeyIdentity.identityKey(aTable, columns, end);
        // tied always contains the end row itself, so it is never empty. It lists the tying rows
        // in the order of aRows, not in sorted order.
        List<Integer> tied = new ArrayList<>();
        for (int row : aRows) {
            if (GroupKeyIdentity.identityKey(aTable, columns, row).equals(endKey)) {
                tied.add(row);
            }
        }
        if (!aTie.equals("missing")) {
            // For example, with aRows 4, 7 and 9 where 7 and 9 share the last key, group_last
            // ties="first" returns row 7's cell.
            return aValues.value(aTie.equals("first") ? tied.getFirst() : tied.getLast()).cell();
        }
        TypedValue one = aValues.value(tied.getFirst());
        // With ties="missing", the value is returned only when every tied row is equal to the
        // first; otherwise the result is null.
        return tied.stream().allMatch(r -> Primitives.equal(aValues.value(r), one)) ? one.cell() : null;
    }

    // ---- Referenced datasets --------------------------------------------------------------------------------------

    private static EvalFunction referencedRecordCount(Expr.Call aCall) {
        // The key parameters are checked before binding, so a malformed call fails when the rule
        // compiles.
        ReferencedRecordCount.checkKeys(aCall);
        List<@Nullable Expr> bound = ArgumentBinder.bind(Objects.requireNonNull(FunctionRegistry.descriptor(
                aCall.name())), aCall);
        // The dataset and value plans are compiled once here and evaluated again at each run.
        ExprCompiler.ValuePlan dataset = ExprCompiler.value(Objects.requireNonNull(bound.get(0)));
        ExprCompiler.ValuePlan value = ExprCompiler.value(Objects.requireNonNull(bound.get(1)));
        Function<EvalRun, ReferencedRecordCount.KeyVariable> keyVariable =
                keyVariable(Objects.requireNonNull(bound.get(2)));
        List<GroupSplice.Member> keys = GroupedAggregate.readMembers(aCall.name(),
                ReferencedRecordCount.KEYS_PARAMETER, bound.get(3), null, false);
        Expr filter = ReferencedRecordCount.readFilter(aCall);
        return (run, args) -> ReferencedRecordCount.evaluate(run, Objects.requireNonNull(dataset.eval(run)),
                Objects.requireNonNull(value.eval(run)), keyVariable.apply(run), keys, filter);
    }

    private static EvalFunction referencedKeyIsUnique(Expr.Call aCall) {
        ReferencedKeyUniqueness.checkCall(aCall);
        FunctionDescriptor d = Objects.requireNonNull(FunctionRegistry.descriptor(aCall.name()));
        List<@Nullable Expr> bound = ArgumentBinder.bind(d, aCall);
        ExprCompiler.ValuePlan dataset = ExprCompiler.value(Objects.requireNonNull(bound.get(0)));
        Function<EvalRun, ReferencedRecordCount.KeyVariable> keyVariable =
                keyVariable(Objects.requireNonNull(bound.get(1)));
        List<GroupSplice.Member> keys = GroupedAggregate.readMembers(aCall.name(),
                ReferencedRecordCount.KEYS_PARAMETER, bound.get(2), null, false);
        // The keep_missings slot decides how missing key values take part in the uniqueness check.
        GroupKeyPolicy policy = ReferencedKeyUniqueness.policy(bound.get(3));
        return (run, args) -> ReferencedKeyUniqueness.evaluate(run, Objects.requireNonNull(dataset.eval(run)),
                keyVariable.apply(run), keys, policy);
    }

    /** key_variable=: a literal list of candidate column names, else a column naming the pointer per row. */
    private static Function<EvalRun, ReferencedRecordCount.KeyVariable> keyVariable(Expr aOperand) {
        // A literal list of names becomes a fixed candidates value that is reused at every run. A
        // Ref member gives its name. Any other member is cast to a literal, and its value is taken
        // as text.
        if (aOperand instanceof Expr.Lit l && l.kind() == Expr.LitKind.LIST) {
            List<String> names = GroupSplice.members(l).stream()
                    .map(m -> m instanceof Expr.Ref r ? r.name() : String.valueOf(((Expr.Lit) m).value())).toList();
            ReferencedRecordCount.KeyVariable candidates = ReferencedRecordCount.KeyVariable.candidates(names);
            return run -> candidates;
        }
        // Any other operand is compiled to a value plan. Its per-row values are wrapped at each
        // run.
        ExprCompiler.ValuePlan perRow = ExprCompiler.value(aOperand);
        return run -> ReferencedRecordCount.KeyVariable.perRow(Objects.requireNonNull(perRow.eval(run)));
    }
}
