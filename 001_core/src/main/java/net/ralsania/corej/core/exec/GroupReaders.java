/*
 * Registers predicate and value functions whose operands are read from the call's syntax when the
 * rule compiles, not evaluated row by row. A group reader turns its call into a Reading once. At
 * run time, Grouped builds a key table from the member columns plus an optional name column,
 * groups the rows and marks every row of a group that passes a test. The value aggregates are read
 * into an Aggregate. aggregate() then computes the per-group results once per table and memo key
 * in the context's aggregate memo, and maps each row to its group's value.
 */
package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.ComputedVector;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.DatasetExpressionCache;
import net.ralsania.corej.core.expr.eval.EvalFunction;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor.Kind;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;

import org.jspecify.annotations.Nullable;

/**
 * The functions that read groups of rows: the group readers (a predicate per row, judged over the row's group), the
 * value aggregates {@code record_count}, {@code distinct} and {@code read_value}, and
 * {@code referenced_dataset_variables}. Their operands are names, member lists and filters, read when the rule
 * compiles.
 */
public final class GroupReaders {

    private static final ExprType ANY = ExprType.Primitive.ANY;

    private GroupReaders() {
    }

    public static void register() {
        reader("is_unique_set", GroupReaders::isUniqueSet, Parameter.required("name", ANY),
                Parameter.optional("regex", ExprType.Primitive.TEXT));
        reader("is_not_unique_member_set", GroupReaders::isNotUniqueMemberSet, Parameter.name("name"),
                Parameter.required("group", ANY));
        // Present-only is false here, so a blank counts as a value: a group with "" and "X" has
        // two values and holds. is_inconsistent_across_dataset passes true, so blanks are dropped
        // and the same group holds only if two filled values differ.
        reader("has_multiple_values_for", c -> valuesInGroup(c, "key", false, s -> s.size() > 1),
                Parameter.name("name"), Parameter.required("key", ANY));
        reader("is_inconsistent_across_dataset", c -> valuesInGroup(c, "keys", true, s -> s.size() > 1),
                Parameter.name("name"), Parameter.required("keys", ANY));
        reader("has_same_values", c -> valuesInGroup(c, "group", false, s -> s.size() == 1),
                Parameter.name("name"), Parameter.optional("group", ANY));
        // Holds for a group whose name values include the blank and at least one other value, e.g.
        // {"", "Y"}; a group of blanks only has the set {""} of size 1 and does not hold.
        reader("has_mixed_emptiness_within_group",
                c -> valuesInGroup(c, "group", false, s -> s.contains("") && s.size() > 1),
                Parameter.name("name"), Parameter.required("group", ANY));
        reader("present_on_multiple_rows_within", GroupReaders::presentOnMultipleRows, Parameter.name("name"),
                Parameter.optional("within", ANY));
        reader("is_unique_relationship", GroupReaders::isUniqueRelationship, Parameter.name("name"),
                Parameter.required("keys", ANY));
        reader("inconsistent_enumerated_columns", GroupReaders::inconsistentEnumeration, Parameter.name("name"));
        // record_count has no target, so its reducer counts the kept rows: a group with three rows
        // passing filter= gives 3. A row whose key has no group reads the absent value 0.
        FunctionRegistry.register(FunctionDescriptor.planned("record_count", Kind.VALUE, ExprType.Primitive.NUMBER,
                c -> aggregate(Aggregate.read(c, false), DataValueType.LONG, 0L,
                        (ctx, t, v, rows) -> (long) rows.length), aggregateParameters(false)).asAggregate());
        FunctionRegistry.register(FunctionDescriptor.planned("distinct", Kind.VALUE, new ExprType.ListOf(ANY),
                c -> aggregate(Aggregate.read(c, true), DataValueType.STRING, List.of(),
                        (ctx, t, v, rows) -> distinct(v, rows)),
                aggregateParameters(true)).asAggregate());
        // The domain= check runs when the rule compiles, so a call without it fails before any
        // data is read. mode is taken from the keyword arguments only, and a row with no group
        // reads null.
        FunctionRegistry.register(FunctionDescriptor.planned("read_value", Kind.VALUE, ANY, c -> {
            Aggregate a = Aggregate.read(c, true);
            if (a.dataset() == null) {
                throw new ExpressionException("read_value reads another dataset: name it with domain=");
            }
            ReadValue.Mode mode = ReadValue.mode(c.kwargs().get("mode"));
            return aggregate(a, DataValueType.STRING, null, (ctx, t, v, rows) -> mode.read(Objects.requireNonNull(v),
                    rows));
        }, Parameter.required("name", ANY), Parameter.optional("domain", ExprType.Primitive.DATASET_REFERENCE),
                Parameter.optional("filter", ExprType.Primitive.BOOLEAN), Parameter.optional("group", ANY),
                Parameter.optional("mode", ExprType.Primitive.TEXT)).asAggregate());
        // A plain function, not a planned one: its arguments arrive evaluated. qualifiers is on
        // only when it is given and its first value resolves to Boolean.TRUE.
        FunctionRegistry.register(FunctionDescriptor.of("referenced_dataset_variables", Kind.VALUE,
                new ExprType.ListOf(ExprType.Primitive.TEXT),
                (run, args) -> ReferencedDatasetVariables.evaluate(run, Objects.requireNonNull(args.get(0)),
                        args.get(1) != null && Boolean.TRUE.equals(args.get(1).value(0).resolved())),
                Parameter.required("dataset", ExprType.Primitive.TEXT),
                Parameter.optional("qualifiers", ExprType.Primitive.BOOLEAN)));
    }

    // ---- The group readers --------------------------------------------------------------------------------------

    /** A reader's answer over the rows of a run. */
    private interface Reading {
        BitSet rows(EvalRun aRun);
    }

    /**
     * The plan runs once per call when the rule compiles. The evaluator it yields ignores the
     * evaluated arguments and asks the Reading for the run's rows.
     */
    private static void reader(String aName, Function<Expr.Call, Reading> aPlan,
            Parameter... aParameters) {
        FunctionRegistry.register(FunctionDescriptor.planned(aName, Kind.PREDICATE, ExprType.Primitive.BOOLEAN,
                call -> {
                    Reading reading = aPlan.apply(call);
                    return (run, args) -> reading.rows(run);
                }, aParameters));
    }

    /** The operand of a parameter, null when it is not given. */
    static @Nullable Expr operand(Expr.Call aCall, String aParameter) {
        // Fails with a NullPointerException for a call whose name has no registered descriptor.
        // The operand is found by binding the call's arguments to the descriptor's parameters and
        // picking the slot of the given name.
        FunctionDescriptor d = Objects.requireNonNull(FunctionRegistry.descriptor(aCall.name()));
        return GroupedAggregate.slot(ArgumentBinder.bind(d, aCall), d.parameters(), aParameter);
    }

    /** The column a name operand names, written bare (or qualified, for a joined column). */
    static String column(Expr.Call aCall, String aParameter) {
        Expr operand = operand(aCall, aParameter);
        // Only a bare or qualified reference names a column; a literal or any other expression is
        // rejected, with its printed form in the message.
        if (operand instanceof Expr.Ref ref) {
            return GroupedAggregate.columnName(aCall.name(), aParameter, ref, null);
        }
        throw new ExpressionException("argument '" + aParameter + "' of '" + aCall.name() + "' names a column,"
                + " written bare, not " + (operand == null ? "nothing" : ExpressionPrinter.print(operand)));
    }

    private static List<GroupSplice.Member> members(Expr.Call aCall, String aParameter) {
        return GroupedAggregate.readMembers(aCall.name(), aParameter, operand(aCall, aParameter), null, false);
    }

    /** The rows grouped by the members, with the name column read beside them. */
    private record Grouped(IDataTable table, IndexHelper.Grouping grouping, int name) {

        /**
         * Builds the groups of a run. The members, plus the name column when one is given, are
         * spliced into one key table. Only the members are used to group, so every row of a block
         * shares the member key and the name column is read alongside.
         */
        static Grouped of(EvalRun aRun, String aFunction, List<GroupSplice.Member> aMembers, @Nullable String aName,
                @Nullable Pattern aRegex) {
            List<GroupSplice.Member> all = new ArrayList<>(aMembers);
            if (aName != null) {
                all.add(new GroupSplice.Name(aName));
            }
            GroupSplice.KeyTable keys = GroupSplice.keyed(aFunction, "member", all, aRun.ctx());
            // The name was added last, so dropping the last key name keeps the grouping to the
            // members.
            List<String> names = aName == null ? keys.names() : keys.names().subList(0, keys.names().size() - 1);
            Pattern[] patterns = new Pattern[names.size()];
            // The loop runs only with a regex; without one every pattern stays null and no column
            // is folded.
            for (int i = 0; aRegex != null && i < patterns.length; i++) {
                // A value member keys on its value as read; the pattern folds the columns only.
                patterns[i] = keys.values().contains(names.get(i)) ? null : aRegex;
            }
            IndexHelper.Grouping grouping = IndexHelper.groupByPresent(keys.table(), names, patterns,
                    GroupedAggregate.logContext(aRun.ctx(), aFunction), GroupKeyPolicy.DROP_MISSING_KEYS);
            // The name column is looked up by its key-table name, the last of keys.names(), since
            // the splice may rename it.
            int name = aName == null ? -1 : keys.table().getMetaData().getColumnIndex(keys.names().getLast());
            return new Grouped(keys.table(), grouping, name);
        }

        /** The identity of the name column at a row; blank as the empty text. */
        String value(int aRow) {
            return name < 0 ? "" : GroupKeyIdentity.cellIdentity(table.getDataValue(aRow, name));
        }

        /** The distinct name values of each group. */
        List<Set<String>> valuesPerGroup(boolean aPresentOnly) {
            List<Set<String>> out = new ArrayList<>();
            // The sets follow block order, so index b of the list belongs to block b, as rowsWhere
            // and blockOf expect.
            for (IndexHelper.GroupBlock block : grouping.blocks()) {
                Set<String> values = new HashSet<>();
                for (int i = 0; i < block.size(); i++) {
                    String v = value(block.row(i));
                    if (!aPresentOnly || !v.isEmpty()) {
                        values.add(v);
                    }
                }
                out.add(values);
            }
            return out;
        }

        /** The rows whose group holds. */
        BitSet rowsWhere(int aRows, Predicate<Integer> aGroupHolds) {
            BitSet out = new BitSet(aRows);
            for (int r = 0; r < aRows; r++) {
                int g = grouping.blockOf(r);
                // A row with no block (blockOf below zero) is never set, whatever the test says.
                out.set(r, g >= 0 && aGroupHolds.test(g));
            }
            return out;
        }
    }

    /** is_unique_set(name=[…], regex=): the row's key combination is on no other row (a blank key never repeats). */
    private static Reading isUniqueSet(Expr.Call aCall) {
        List<GroupSplice.Member> members = members(aCall, "name");
        Expr regex = operand(aCall, "regex");
        Pattern pattern = regex == null ? null : pattern(aCall.name(), regex);
        return run -> {
            Grouped g = Grouped.of(run, aCall.name(), members, null, pattern);
            // Marks the rows of keys that repeat, then flips. Keys A, A, B and a blank row give
            // repeated {0, 1}, then {2, 3}. The blank row had no block, so it was never marked and
            // ends as unique.
            BitSet repeated = g.rowsWhere(run.rowCount(), b -> g.grouping().blocks().get(b).size() > 1);
            repeated.flip(0, run.rowCount());
            return repeated;
        };
    }

    private static Pattern pattern(String aFunction, Expr aRegex) {
        // Only a string literal is compiled, once, when the rule compiles; a bad pattern fails
        // with the regex engine's description.
        if (aRegex instanceof Expr.Lit l && l.value() instanceof String source) {
            try {
                return Pattern.compile(source);
            } catch (PatternSyntaxException e) {
                throw new ExpressionException(aFunction + " regex= is no valid regular expression: " + e.getDescription());
            }
        }
        throw new ExpressionException(aFunction + " regex= is a string literal, not " + ExpressionPrinter.print(aRegex));
    }

    /** The rows whose group (by the slot's members) has name values the test holds on. */
    private static Reading valuesInGroup(Expr.Call aCall, String aSlot, boolean aPresentOnly,
            Predicate<Set<String>> aHolds) {
        String name = column(aCall, "name");
        List<GroupSplice.Member> members = members(aCall, aSlot);
        return run -> {
            Grouped g = Grouped.of(run, aCall.name(), members, name, null);
            List<Set<String>> values = g.valuesPerGroup(aPresentOnly);
            // Each block's value set is built once per run, and the group test is applied to it
            // for every row of the block.
            return g.rowsWhere(run.rowCount(), b -> aHolds.test(values.get(b)));
        };
    }

    /** The rows whose group's set of name values is also the set of another group. */
    private static Reading isNotUniqueMemberSet(Expr.Call aCall) {
        String name = column(aCall, "name");
        List<GroupSplice.Member> members = members(aCall, "group");
        return run -> {
            Grouped g = Grouped.of(run, aCall.name(), members, name, null);
            List<Set<String>> sets = g.valuesPerGroup(true);
            // Counts how many groups share each set of present values. Groups {A, B} and {B, A}
            // are equal sets, so the count is 2 and the rows of both are marked. Every set was
            // counted, so get never returns null.
            Map<Set<String>, Integer> groupsOf = new HashMap<>();
            sets.forEach(s -> groupsOf.merge(s, 1, Integer::sum));
            return g.rowsWhere(run.rowCount(), b -> groupsOf.get(sets.get(b)) > 1);
        };
    }

    /** The rows whose present name value is on another row of their within= group. */
    private static Reading presentOnMultipleRows(Expr.Call aCall) {
        String name = column(aCall, "name");
        List<GroupSplice.Member> members = new ArrayList<>(members(aCall, "within"));
        // Grouping by the within= members plus the name column itself makes a block a run of rows
        // with the same within key and the same name value. A block of size 2 or more means the
        // value repeats.
        members.add(new GroupSplice.Name(name));
        return run -> {
            Grouped g = Grouped.of(run, aCall.name(), members, null, null);
            return g.rowsWhere(run.rowCount(), b -> g.grouping().blocks().get(b).size() > 1);
        };
    }

    /** The rows whose name value pairs with one keys combination, which pairs with that name value only. */
    private static Reading isUniqueRelationship(Expr.Call aCall) {
        String name = column(aCall, "name");
        List<GroupSplice.Member> keys = members(aCall, "keys");
        return run -> {
            // Two groupings of the same run: by keys, reading the name column, and by the name
            // alone.
            Grouped byKeys = Grouped.of(run, aCall.name(), keys, name, null);
            Grouped byName = Grouped.of(run, aCall.name(), List.of(new GroupSplice.Name(name)), null, null);
            List<Set<String>> names = byKeys.valuesPerGroup(false);
            Map<Integer, Set<Integer>> keysOfName = new HashMap<>();
            // For each name block, collects the key blocks it occurs with, counting only rows that
            // have a block in both groupings.
            for (int r = 0; r < run.rowCount(); r++) {
                if (byName.grouping().blockOf(r) >= 0 && byKeys.grouping().blockOf(r) >= 0) {
                    keysOfName.computeIfAbsent(byName.grouping().blockOf(r), k -> new HashSet<>())
                            .add(byKeys.grouping().blockOf(r));
                }
            }
            // Holds where the row's keys pair with exactly one name value and its name value pairs
            // with at most one keys combination. Rows (K1, X), (K1, X), (K2, X) put X with two key
            // blocks, so all three rows fail.
            BitSet out = byKeys.rowsWhere(run.rowCount(), b -> names.get(b).size() == 1);
            out.and(byName.rowsWhere(run.rowCount(), b -> keysOfName.getOrDefault(b, Set.of()).size() <= 1));
            return out;
        };
    }

    /** The rows where a column of the family name, name1, name2, … is filled after a blank one. */
    private static Reading inconsistentEnumeration(Expr.Call aCall) {
        String name = column(aCall, "name");
        return run -> {
            IDataTable table = GroupReadTable.ofEnumerated(run.ctx(), name);
            List<Integer> family = new ArrayList<>();
            // The family is name, then name1 to name99, in that order; numbers the table lacks are
            // skipped, so a gap in the numbering does not count as a blank column.
            for (int n = 0; n <= 99; n++) {
                int c = table.getMetaData().getColumnIndex(n == 0 ? name : name + n);
                if (c >= 0) {
                    family.add(c);
                }
            }
            BitSet out = new BitSet(run.rowCount());
            for (int r = 0; r < run.rowCount(); r++) {
                boolean gap = false;
                for (int c : family) {
                    // gap stays on once any earlier column is blank. AGE, AGE1 blank, AGE2 "X"
                    // marks the row at AGE2; AGE "X", AGE1 blank does not mark it.
                    boolean blank = GroupKeyIdentity.cellIdentity(table.getDataValue(r, c)).isEmpty();
                    if (!blank && gap) {
                        out.set(r);
                    }
                    gap |= blank;
                }
            }
            return out;
        };
    }

    // ---- The value aggregates -----------------------------------------------------------------------------------

    /** The value of a group of rows of the table read, from the target's values (null without a target). */
    @FunctionalInterface
    interface Reducer {
        @Nullable Object reduce(EvaluationContext aCtx, IDataTable aTable, @Nullable Vector aValues, int[] aRows);
    }

    /**
     * The targeted name comes first, then domain, filter, group and keep_missings, then any extra
     * parameters in the order given.
     */
    static Parameter[] aggregateParameters(boolean aTargeted, Parameter... aMore) {
        List<Parameter> out = new ArrayList<>();
        if (aTargeted) {
            out.add(Parameter.required("name", ANY));
        }
        out.add(Parameter.optional("domain", ExprType.Primitive.DATASET_REFERENCE));
        out.add(Parameter.optional("filter", ExprType.Primitive.BOOLEAN));
        out.add(Parameter.optional("group", ANY));
        out.add(Parameter.optional("keep_missings", ExprType.Primitive.BOOLEAN));
        out.addAll(List.of(aMore));
        return out.toArray(Parameter[]::new);
    }

    /** A grouped aggregate call read when the rule compiles. */
    record Aggregate(String function, @Nullable Expr target, @Nullable String dataset, @Nullable Expr filter,
            List<GroupSplice.Member> members, GroupKeyPolicy policy, String canonical) {

        static Aggregate read(Expr.Call aCall, boolean aTargeted) {
            String fn = aCall.name();
            GroupedAggregate.rejectPositionalAfterTarget(fn, aCall, "domain=, filter=, group= and keep_missings=");
            String dataset = GroupedAggregate.readDataset(fn, operand(aCall, "domain"));
            // A targeted call has a name operand, or this fails with a NullPointerException. The
            // target and the filter lose the qualifier of the domain= dataset, so they read as its
            // own columns.
            Expr target = aTargeted ? Objects.requireNonNull(operand(aCall, "name")) : null;
            if (target != null) {
                target = GroupedAggregate.stripQualifier(GroupedAggregate.readTarget(fn, target, dataset), dataset);
            }
            Expr filter = GroupedAggregate.readFilter(fn, operand(aCall, "filter"), dataset);
            List<GroupSplice.Member> members = GroupedAggregate.readGroup(fn, operand(aCall, "group"), dataset, false);
            FunctionDescriptor d = Objects.requireNonNull(FunctionRegistry.descriptor(fn));
            // keep_missings is read only when the function declares it; read_value does not, so
            // its policy comes from a null operand.
            Expr keep = d.parameter("keep_missings") == null ? null : operand(aCall, "keep_missings");
            // The printed call is the canonical form that goes into the memo key, so two calls
            // that print alike share one result.
            return new Aggregate(fn, target, dataset, filter == null ? null : GroupedAggregate.stripQualifier(filter,
                    dataset), members, GroupedAggregate.readPolicy(fn, keep), ExpressionPrinter.print(aCall));
        }
    }

    /**
     * The kernel of an aggregate: over the whole dataset read one value for every row, with {@code group=} the value
     * of the row's group (of the {@code domain=} dataset's records sharing the row's key), {@code aAbsent} where
     * there is none.
     */
    static EvalFunction aggregate(Aggregate aCall, DataValueType aType, @Nullable Object aAbsent, Reducer aReducer) {
        return (run, args) -> {
            EvaluationContext ctx = run.ctx();
            boolean foreign = aCall.dataset() != null;
            // Group column names are resolved per evaluation, on the foreign side when domain= is
            // given. They join the memo key so calls that print alike but resolve to other columns
            // stay apart.
            List<String> names = aCall.members().isEmpty() ? List.of()
                    : GroupedAggregate.groupNames(aCall.function(), aCall.members(), ctx, foreign);
            String memo = GroupedAggregate.memoKey(aCall.canonical(), aCall.members(), names);
            // Keyed by table, memo text and domain prefix, so each table computes the groups once,
            // and the rules that share the context's memo reuse them.
            Object held = ctx.getAggregateMemo().computeIfAbsent(
                    DatasetExpressionCache.keyOf(ctx.getTable(), memo, ctx.getDomainPrefix()),
                    () -> groups(aCall, ctx, names, aAbsent, aReducer));
            // Anything but Groups is a single answer: the reduction over all kept rows, or aAbsent
            // when the table could not be resolved. Every row gets that same value.
            if (!(held instanceof Groups groups)) {
                return new ConstVector(held, aType, TypedValue.resolved(aType, held));
            }
            // Each row looks up its own key; a key with no group gives aAbsent, e.g. 0L for
            // record_count.
            return new ComputedVector(run.rowCount(), aType,
                    row -> groups.byKey().getOrDefault(groups.keyer().apply(row), aAbsent));
        };
    }

    /** The values of the groups by key, and the key of each validated row. */
    private record Groups(Map<Object, @Nullable Object> byKey, IntFunction<Object> keyer) {
    }

    private static @Nullable Object groups(Aggregate aCall, EvaluationContext aCtx, List<String> aNames,
            @Nullable Object aAbsent, Reducer aReducer) {
        boolean foreign = aCall.dataset() != null;
        // Both the target's columns and the group columns must be present in whichever table is
        // resolved.
        List<String> read = aCall.target() == null ? aNames : GroupedAggregate.targetNames(aCall.target(), aNames);
        IDataTable table = GroupedAggregate.resolveTarget(aCtx, aCall.dataset(), read);
        if (table == null) {
            return aAbsent;
        }
        // The filter is applied to the rows of the resolved table, not the validated one; kept()
        // reads a null mask as keeping every row.
        BitSet keep = GroupedAggregate.filterMask(aCtx, table, aCall.filter(), foreign);
        Vector values = aCall.target() == null ? null : ExprCompiler.evaluateValueExpression(aCall.target(),
                GroupedAggregate.targetContext(aCtx, table, foreign, List.of(aCall.target())));
        int rows = Math.toIntExact(table.getRowCount());
        if (aCall.members().isEmpty()) {
            // Without group= every row of the table is reduced together, once.
            return aReducer.reduce(aCtx, table, values, kept(IndexHelper.Rows.all(rows), keep));
        }
        // A foreign read groups on that dataset's side of the key; the validated rows are keyed on
        // their own side.
        GroupedAggregate.SidedKey sided = foreign ? GroupedAggregate.sidedKey(aCtx, aCall.function(), table, aNames)
                : null;
        IndexHelper.Grouping grouping = IndexHelper.groupByPresent(table, sided != null ? sided.groupedNames() : aNames,
                GroupedAggregate.logContext(aCtx, aCall.function()), aCall.policy());
        Map<Object, @Nullable Object> byKey = new HashMap<>();
        for (IndexHelper.GroupBlock block : grouping.blocks()) {
            byKey.put(block.key(), aReducer.reduce(aCtx, table, values, kept(block, keep)));
        }
        if (sided == null) {
            return new Groups(byKey, row -> {
                int g = grouping.blockOf(row);
                // A row outside every block gets the empty list as its key, which finds no group
                // unless a block's key is itself the empty list.
                return g < 0 ? List.of() : grouping.blocks().get(g).key();
            });
        }
        // The two sides' keys are checked against each other before any validated row is keyed.
        sided.requireCompatible(table);
        GroupedAggregate.RowKey keyer = sided.keyer();
        IDataTable site = aCtx.getTable();
        // The keyer reads the key from the validated table's row, so a foreign group's value
        // reaches each row whose key matches.
        return new Groups(byKey, row -> keyer.of(site.getMetaData(), site, row));
    }

    private static int[] kept(IndexHelper.Rows aRows, @Nullable BitSet aKeep) {
        int[] out = new int[aRows.size()];
        int n = 0;
        for (int i = 0; i < aRows.size(); i++) {
            // Keeps the rows the mask allows, in block order. Rows [0, 2, 5] with mask {2} give
            // [2].
            if (aKeep == null || aKeep.get(aRows.row(i))) {
                out[n++] = aRows.row(i);
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** The distinct present values in first-seen order: numbers by their canonical text, a tuple as a list. */
    private static List<Object> distinct(@Nullable Vector aValues, int[] aRows) {
        Set<Object> out = new LinkedHashSet<>();
        for (int row : aRows) {
            // Only targeted aggregates use this reducer, so a value vector is present.
            var value = Objects.requireNonNull(aValues).value(row);
            if (!value.isMissing()) {
                Object v = value.resolved();
                // Missing values are skipped. Numbers go in as their canonical text, so numbers
                // with the same text count once, in the order first seen.
                out.add(v instanceof Number n ? ExprCompiler.canonicalNumberText(n) : v);
            }
        }
        return List.copyOf(out);
    }
}
