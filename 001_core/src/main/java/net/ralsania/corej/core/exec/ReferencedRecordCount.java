package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.ComputedVector;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.merge.KeyMatchIndex;
import net.ralsania.datatable.merge.JoinToken;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** Evaluation of {@code referenced_record_count}: per row, counts the records of the named dataset
 *  whose pointer column equals the row's value and whose shared key columns equal the row's own,
 *  restricted to the records passing {@code filter=}. */
public final class ReferencedRecordCount {

    /** The operation name. */
    public static final String NAME = "referenced_record_count";

    public static final String DATASET_PARAMETER = "dataset";
    public static final String VALUE_PARAMETER = "value";
    public static final String KEY_VARIABLE_PARAMETER = "key_variable";
    public static final String KEYS_PARAMETER = "keys";
    public static final String FILTER_PARAMETER = "filter";

    /** The refusal for a qualified member of {@code keys=} — keys are bare. */
    public static String qualifiedKeyRefusal(final String function, final String qualified) {
        return "argument '" + KEYS_PARAMETER + "' of '" + function
                + "' takes the key columns unqualified, not the qualified " + qualified
                + " — write it bare (" + qualified.substring(qualified.lastIndexOf('.') + 1)
                + "): a key is a column of both the record's dataset and the"
                + " referenced one, matched by name";
    }

    /** Refuses a qualified member of a literal {@code keys=} list, then checks the {@code filter=}
     *  argument.
     *  @throws ExpressionException naming the refusal. */
    public static void checkKeys(final Expr.Call call) {
        final FunctionDescriptor descriptor = FunctionRegistry.descriptor(call.name());
        if (descriptor == null) {
            return;
        }
        final List<Parameter> params = descriptor.parameters();
        final List<@Nullable Expr> bound = ArgumentBinder.bind(descriptor, call);
        for (int i = 0; i < params.size() && i < bound.size(); i++) {
            if (KEYS_PARAMETER.equals(params.get(i).name()) && bound.get(i) instanceof final Expr.Lit lit
                    && lit.value() instanceof final List<?> items) {
                for (final Object item : items) {
                    if (item instanceof final Expr.Ref ref && ref.kind() == OperandKind.DOTTED_REF) {
                        throw new ExpressionException(qualifiedKeyRefusal(call.name(), ref.name()));
                    }
                }
            }
        }
        readFilter(call);
    }

    /** Reads the {@code filter=} argument of a call. It must be given by keyword, must be a boolean
     *  expression (not a bare literal or reference, nor a {@code filter(...)} call), and may only
     *  reference plain columns of the referenced dataset.
     *  @return the filter expression, or {@code null} when no filter is given.
     *  @throws ExpressionException naming the refusal. */
    @Nullable
    public static Expr readFilter(final Expr.Call call) {
        final FunctionDescriptor descriptor = FunctionRegistry.descriptor(call.name());
        if (descriptor == null) {
            return null;
        }
        final Expr filter = GroupedAggregate.slot(
                ArgumentBinder.bind(descriptor, call), descriptor.parameters(), FILTER_PARAMETER);
        if (filter == null) {
            return null;
        }
        final String function = call.name();
        int slot = 0;
        // Locates the filter parameter's position in the descriptor; the loop relies on the
        // descriptor declaring a filter parameter, which holds here because the slot lookup above
        // found a bound filter.
        while (!FILTER_PARAMETER.equals(
                descriptor.parameters().get(slot).name())) {
            slot++;
        }
        // A call with at least as many positional arguments as the filter's position has filled
        // that slot positionally, so only the keyword form passes.
        if (call.args().size() > slot) {
            throw new ExpressionException(function + "'s " + FILTER_PARAMETER
                    + "= is given by keyword — write " + FILTER_PARAMETER
                    + "=(…), not a positional argument");
        }
        if (filter instanceof final Expr.Call filterCall
                && FILTER_PARAMETER.equals(filterCall.name())) {
            throw new ExpressionException(function + "'s " + FILTER_PARAMETER
                    + "= is a boolean expression over the referenced dataset's columns,"
                    + " written " + FILTER_PARAMETER + "=(COLUMN == \"value\"),"
                    + " not " + FILTER_PARAMETER + "(COLUMN=\"value\")");
        }
        // A bare literal or reference is not a boolean expression over the referenced rows, so it
        // is refused before the reference walk.
        if (filter instanceof Expr.Lit || filter instanceof Expr.Ref) {
            throw new ExpressionException(function + "'s " + FILTER_PARAMETER
                    + "= is a boolean expression over the referenced dataset's columns,"
                    + " e.g. " + FILTER_PARAMETER + "=empty(SPDEVID)");
        }
        // References are checked only after the shape checks, so a malformed filter reports its
        // shape rather than one of its names.
        checkFilterRefs(function, filter);
        return filter;
    }

    /** Walks the filter expression, checking every reference in it (including those inside list
     *  literals). */
    private static void checkFilterRefs(final String function, final Expr node) {
        // The switch covers every expression kind the walk can meet; literals other than lists
        // hold no references and pass.
        switch (node) {
            case Expr.Ref ref -> checkFilterRef(function, ref);
            case Expr.Call call -> {
                call.args().forEach(arg -> checkFilterRefs(function, arg));
                call.kwargs().values().forEach(arg -> checkFilterRefs(function, arg));
            }
            case Expr.Binary binary -> {
                checkFilterRefs(function, binary.left());
                checkFilterRefs(function, binary.right());
            }
            case Expr.And and -> and.parts().forEach(part -> checkFilterRefs(function, part));
            case Expr.Or or -> or.parts().forEach(part -> checkFilterRefs(function, part));
            case Expr.Not not -> checkFilterRefs(function, not.inner());
            case Expr.Lit lit -> {
                // A list literal may carry nested expressions, which are walked like any other
                // operand so a reference cannot hide inside one.
                if (lit.kind() == Expr.LitKind.LIST && lit.value() instanceof final List<?> items) {
                    for (final Object item : items) {
                        if (item instanceof final Expr expression) {
                            checkFilterRefs(function, expression);
                        }
                    }
                }
            }
        }
    }

    /** Admits a bare column reference; every other kind of reference is refused by name. */
    private static void checkFilterRef(final String function, final Expr.Ref ref) {
        final String name = ref.name();
        switch (ref.kind()) {
            case COLUMN -> {
            }
            case WILDCARD_COLUMN -> throw new ExpressionException(function + "'s "
                    + FILTER_PARAMETER + "= takes no wildcard (" + name + "): it would be"
                    + " expanded against the record's own dataset, not the referenced"
                    + " one — the referenced dataset is only known per row, so name its column"
                    + " explicitly");
            // The printed filter text becomes part of the shared index key, so a binding whose
            // value varies would make two different filters share one cached index.
            case OPERATION_REF -> throw new ExpressionException(function + "'s "
                    + FILTER_PARAMETER + "= admits no binding (" + name + "):"
                    + " the filter is applied once per referenced dataset and keys its"
                    + " shared index by its text, so it reads the referenced dataset's own"
                    + " columns and literals only");
            case DOTTED_REF -> throw new ExpressionException(function + "'s " + FILTER_PARAMETER
                    + "= names " + name + " qualified, but it reads the referenced"
                    + " dataset's own columns only — write it bare ("
                    + name.substring(name.lastIndexOf('.') + 1) + ")");
            default -> throw new ExpressionException(function + "'s " + FILTER_PARAMETER
                    + "= takes plain column references of the referenced dataset; "
                    + name + " is not one");
        }
    }

    private ReferencedRecordCount() {
    }

    /** The {@code key_variable} operand: either a per-row column naming the pointer column, or a
     *  list of candidate column names resolved against each target table. */
    public static final class KeyVariable {

        private final @Nullable Vector perRow;
        private final @Nullable List<String> candidates;

        private KeyVariable(final @Nullable Vector aPerRow, final @Nullable List<String> aCandidates) {
            perRow = aPerRow;
            candidates = aCandidates;
        }

        /** A per-row column holding the pointer column name; read per current row. */
        public static KeyVariable perRow(final Vector aPerRow) {
            return new KeyVariable(aPerRow, null);
        }

        /** Candidate pointer column names, each resolved against the target dataset by the
         *  {@code --} prefix rule. */
        public static KeyVariable candidates(final List<String> aCandidates) {
            return new KeyVariable(null, List.copyOf(aCandidates));
        }

        @Nullable
        Vector perRow() {
            return perRow;
        }

        @Nullable
        List<String> candidates() {
            return candidates;
        }

    }

    /** One candidate target table with its resolved pointer column and whether that column is
     *  numeric. */
    record Member(IDataTable table, int pointerColumn, boolean numeric) {
    }

    /** One named dataset's candidate tables; empty when the name resolves to none. */
    record Target(List<IDataTable> tables) {

        boolean absent() {
            return tables.isEmpty();
        }

    }

    /** Separates the dataset name from the column name in a probe key. */
    private static final char SEPARATOR = '\0';

    /** FNV-1a 64-bit offset basis and prime. */
    private static final long HASH_SEED = -3_750_763_034_362_895_579L;

    private static final long HASH_PRIME = 1_099_511_628_211L;

    /** Folded in after each component so that component boundaries affect the hash. */
    private static final long COMPONENT_END = 0x1_0000L;

    /** Hash bits kept in a number key identity; small enough to be exact in a double. */
    static final int HASH_BITS = 52;

    /**
     * Counts the referenced records of the named dataset, per row.
     *
     * @param dataset the name of the dataset to count in, evaluated per row.
     * @param value the pointer value to match, evaluated per row.
     * @param keyVariable the pointer column selection.
     * @param keys the key columns, spliced bare.
     * @param filter the qualifying predicate over the referenced dataset, or {@code null} for every
     *      record.
     * @return the count column (LONG), missing for a row lacking the dataset name, the value or its
     *     key variable, or naming no known dataset.
     */
    public static Vector evaluate(
            final EvalRun run, final Vector dataset,
            final Vector value, final KeyVariable keyVariable, final List<GroupSplice.Member> keys,
            final @Nullable Expr filter) {
        final EvaluationContext ctx = run.ctx();
        final DatasetResolver resolver = ctx.getDatasetResolver();
        final int rowCount = run.rowCount();
        final List<String> keyNames = keyNames(NAME, keys, ctx);
        final IDataTable primary = ctx.getTable();
        final Map<String, Target> targets = new HashMap<>();
        final Map<String, List<@Nullable Probe>> probes = new HashMap<>();
        final long[] counts = new long[rowCount];
        final boolean[] missing = new boolean[rowCount];
        for (int row = 0; row < rowCount; row++) {
            final String datasetText = text(dataset.value(row).cell());
            final String valueText = text(value.value(row).cell());
            // With candidate names instead of a per-row column, the column stays null and is
            // resolved per target table inside the probe build.
            final String column = keyVariable.perRow() == null
                    ? null : text(keyVariable.perRow().value(row).cell());
            // A row without a dataset name, pointer value or, in per-row mode, pointer column
            // yields a missing count rather than zero.
            if (datasetText == null || valueText == null
                    || (keyVariable.perRow() != null && column == null)) {
                missing[row] = true;
                continue;
            }
            // Resolve each dataset name once.
            final Target target = targets.computeIfAbsent(datasetText, aDataset ->
                    new Target(tablesNamed(resolver, aDataset)));
            // A dataset name resolving to no table also yields missing, while a resolved dataset
            // with no matching records yields zero.
            if (target.absent()) {
                missing[row] = true;
                continue;
            }
            // Probes are built once per (dataset, column) pair.
            final String probeKey = datasetText + SEPARATOR
                    + (column == null ? "" : column);
            final List<@Nullable Probe> members = probes.computeIfAbsent(probeKey, k ->
                    probesOf(ctx, target, column, keyVariable.candidates(), keyNames,
                            primary, filter));
            long count = 0L;
            // Counts are summed across all candidate tables of the dataset; a null probe marks a
            // table lacking the pointer column.
            for (final Probe probe : members) {
                if (probe != null) {
                    count += probe.count(primary, row, valueText);
                }
            }
            counts[row] = count;
        }
        return new ComputedVector(rowCount, DataValueType.LONG,
                row -> missing[row] ? ScalarSemantics.computedMissing() : counts[row]);
    }

    /** One compiled candidate target: the index over its qualifying rows plus the primary-side and
     *  target-side column indices of each key present on both datasets. A hash match is confirmed
     *  against the actual key and pointer values, so a collision never admits a record. */
    static final class Probe {

        private final KeyMatchIndex index;
        private final IDataTable target;
        private final int[] primaryKeys;
        private final int[] targetKeys;
        private final int pointerColumn;
        private final boolean numeric;
        private final int bits;
        /**
         * Reused for every row to hold the primary-side key identities, so matches can compare
         * against them without recomputing; one probe is not safe for concurrent count calls.
         */
        private final String[] scratch;

        Probe(final KeyMatchIndex aIndex, final IDataTable aTarget, final int[] aPrimaryKeys,
                final int[] aTargetKeys, final int aPointerColumn,
                final boolean aNumeric, final int aBits) {
            index = aIndex;
            target = aTarget;
            primaryKeys = aPrimaryKeys;
            targetKeys = aTargetKeys;
            pointerColumn = aPointerColumn;
            numeric = aNumeric;
            bits = aBits;
            scratch = new String[aPrimaryKeys.length];
        }

        long count(final IDataTable primary, final int row, final String valueText) {
            long hash = HASH_SEED;
            for (int k = 0; k < primaryKeys.length; k++) {
                final IDataValue cell = primary.getColumn(primaryKeys[k]).getDataValue(row);
                // A blank key component on the primary row matches nothing, mirroring the index,
                // which skips target rows with blank keys.
                if (GroupKeyPolicy.FOLD_BLANK_KEYS.isBlankKeyComponent(cell)) {
                    return 0L;
                }
                scratch[k] = String.valueOf(
                        GroupKeyPolicy.FOLD_BLANK_KEYS.textKeyIdentity(cell));
                hash = mix(hash, scratch[k]);
            }
            // The pointer value is normalised the same way the index normalised the target's
            // pointer column, numeric or text, so "1" and "1.0" compare alike when numeric.
            final String token = JoinToken.normalize(valueText, numeric);
            if (token == null || token.isEmpty()) {
                return 0L;
            }
            hash = mix(hash, token);
            // The hash only narrows the candidate rows; -1 means no target row shares it.
            final int id = index.find(hashPart(hash, bits));
            if (id == -1) {
                return 0L;
            }
            long count = 0L;
            for (int pos = index.start(id); pos < index.end(id); pos++) {
                // Every bucket row is rechecked against the real key identities and pointer token,
                // so a hash collision adds nothing.
                if (matches(index.row(pos), token)) {
                    count++;
                }
            }
            return count;
        }

        private boolean matches(final int r, final String token) {
            // targetKeys and scratch are index-aligned with primaryKeys, built pairwise in
            // probesOf.
            for (int k = 0; k < targetKeys.length; k++) {
                final Object identity = GroupKeyPolicy.FOLD_BLANK_KEYS.textKeyIdentity(
                        target.getColumn(targetKeys[k]).getDataValue(r));
                if (!scratch[k].equals(String.valueOf(identity))) {
                    return false;
                }
            }
            return token.equals(JoinToken.normalize(text(target.getColumn(pointerColumn).getDataValue(r)),
                    numeric));
        }

    }

    /** Folds one component into the rolling FNV-1a hash: its UTF-16 units, then the component
     *  separator. */
    private static long mix(final long hash, final String component) {
        long h = hash;
        for (int i = 0; i < component.length(); i++) {
            // FNV-1a step: XOR then multiply, wrapping modulo 2^64 by Java long arithmetic.
            h = (h ^ component.charAt(i)) * HASH_PRIME;
        }
        return (h ^ COMPONENT_END) * HASH_PRIME;
    }

    /** Mixes the hash (the murmur3 fmix64 finalizer), keeps its top {@code bits} bits and lifts
     *  them into the number key domain. */
    private static Double hashPart(final long hash, final int bits) {
        long h = hash;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top bits are kept because the finalizer mixes them best; with 52 bits the value fits
        // exactly in the number key.
        return GroupKeyPolicy.numberKeyIdentity(h >>> (64 - bits));
    }

    /** Compiles one probe per candidate target table ({@code null} where the pointer column does not
     *  resolve); each index covers the rows the {@code filter} keeps and is taken from the shared
     *  cache when one is available. */
    private static List<@Nullable Probe> probesOf(
            final EvaluationContext ctx, final Target target,
            final @Nullable String column, final @Nullable List<String> candidates,
            final List<String> keyNames, final IDataTable primary, final @Nullable Expr filter) {
        final List<@Nullable Probe> out = new ArrayList<>(target.tables().size());
        final DataTableMeta primaryMeta = primary.getMetaData();
        for (final IDataTable table : target.tables()) {
            final Member member = member(table, ctx.getDatasetResolver(), column, candidates);
            if (member == null) {
                // A table lacking the pointer column contributes nothing.
                out.add(null);
                continue;
            }
            final DataTableMeta meta = table.getMetaData();
            final List<int[]> pairs = new ArrayList<>(keyNames.size());
            // Keys missing from either dataset are dropped silently, so matching uses only the
            // columns both sides have.
            for (final String name : keyNames) {
                final int onPrimary = primaryMeta.getColumnIndex(name);
                final int onTarget = meta.getColumnIndex(name);
                if (onPrimary >= 0 && onTarget >= 0) {
                    pairs.add(new int[] {onPrimary, onTarget});
                }
            }
            final int[] primaryKeys = new int[pairs.size()];
            final int[] targetKeys = new int[pairs.size()];
            // The cache key records the hash width, pointer column, numeric flag, target key
            // columns and filter text, so tables indexed under another shape never share an entry.
            final StringBuilder shape = new StringBuilder(NAME).append(":h").append(HASH_BITS)
                    .append(':').append(member.pointerColumn()).append(':').append(member.numeric());
            for (int i = 0; i < pairs.size(); i++) {
                primaryKeys[i] = pairs.get(i)[0];
                targetKeys[i] = pairs.get(i)[1];
                shape.append(',').append(targetKeys[i]);
            }
            if (filter != null) {
                shape.append("|filter=").append(ExpressionPrinter.print(filter));
            }
            final JoinCache.SharedIndexCache cache = ctx.getSharedIndexCache();
            // Without a shared cache the index is rebuilt for every evaluation.
            final KeyMatchIndex index = cache != null
                    ? cache.getOrBuildPointerIndex(table, shape.toString(),
                            t -> index(t, member.pointerColumn(), member.numeric(),
                                    targetKeys, HASH_BITS,
                                    GroupedAggregate.filterMask(ctx, t, filter, true)))
                    : index(table, member.pointerColumn(), member.numeric(), targetKeys, HASH_BITS,
                            GroupedAggregate.filterMask(ctx, table, filter, true));
            out.add(new Probe(index, table, primaryKeys, targetKeys,
                    member.pointerColumn(), member.numeric(), HASH_BITS));
        }
        return out;
    }

    /** Indexes every row of a target table under its key and pointer hash. */
    static KeyMatchIndex index(
            final IDataTable table, final int pointerColumn, final boolean numeric,
            final int[] keys, final int bits) {
        return index(table, pointerColumn, numeric, keys, bits, null);
    }

    /** Indexes a target table's qualifying rows (all rows when {@code keep} is null) under their key
     *  and pointer hash; rows outside {@code keep}, with a blank key or with a blank pointer are
     *  skipped. */
    static KeyMatchIndex index(
            final IDataTable table, final int pointerColumn, final boolean numeric,
            final int[] keys, final int bits, final @Nullable BitSet keep) {
        // Row indices are ints; a table beyond int range fails here rather than being truncated.
        final int rows = Math.toIntExact(table.getRowCount());
        return KeyMatchIndex.build(rows, t -> {
            // Returning null leaves the row out of the index, so filtered, blank-key and
            // blank-pointer rows are never counted.
            if (keep != null && !keep.get(t)) {
                return null;
            }
            long hash = HASH_SEED;
            for (final int col : keys) {
                final IDataValue cell = table.getColumn(col).getDataValue(t);
                if (GroupKeyPolicy.FOLD_BLANK_KEYS.isBlankKeyComponent(cell)) {
                    return null;
                }
                // Must mix components exactly as Probe.count does, key identities in order then
                // the token, or no probe would find the row.
                hash = mix(hash, String.valueOf(
                        GroupKeyPolicy.FOLD_BLANK_KEYS.textKeyIdentity(cell)));
            }
            final String token = JoinToken.normalize(text(table.getColumn(pointerColumn).getDataValue(t)),
                    numeric);
            if (token == null || token.isEmpty()) {
                return null;
            }
            return hashPart(mix(hash, token), bits);
        });
    }

    /** Resolves the pointer column of one candidate target: the explicit column when given, else the
     *  first candidate present in the table; the numeric flag follows the column type. {@code null}
     *  when no column resolves. */
    static @Nullable Member member(
            final IDataTable table, final DatasetResolver resolver,
            final @Nullable String column, final @Nullable List<String> candidates) {
        final DataTableMeta meta = table.getMetaData();
        final String name = column != null ? column
                : candidates != null ? candidateColumn(table, resolver, candidates) : null;
        final int index = name == null ? -1 : meta.getColumnIndex(name);
        if (index < 0) {
            return null;
        }
        final DataValueType type = meta.getColumn(index).getType();
        // Only LONG and DOUBLE pointer columns normalise tokens numerically; every other type
        // compares as text.
        return new Member(table, index, type == DataValueType.LONG || type == DataValueType.DOUBLE);
    }

    /** Resolves a candidate list against one dataset, first present wins: an explicit name probes
     *  as-is, a {@code --} candidate gets the dataset's domain as prefix. */
    @Nullable
    static String candidateColumn(
            final IDataTable table, final DatasetResolver resolver, final List<String> candidates) {
        final DataTableMeta meta = table.getMetaData();
        String prefix = null;
        boolean prefixResolved = false;
        for (final String candidate : candidates) {
            String name = candidate;
            if (candidate.startsWith("--")) {
                // The domain is looked up at most once per table and only if some candidate needs
                // it, even when it resolves to null.
                if (!prefixResolved) {
                    final String dataset = meta.getName();
                    prefix = dataset == null ? null : DatasetIdentity.domainOfDataset(dataset, resolver);
                    prefixResolved = true;
                }
                // With no domain, prefixed candidates are skipped and later explicit names may
                // still match.
                if (prefix == null || prefix.isEmpty()) {
                    continue;
                }
                // The domain is upper-cased with the root locale so the resulting column name is
                // the same in every default locale.
                name = prefix.toUpperCase(Locale.ROOT) + candidate.substring(2);
            }
            if (meta.getColumnIndex(name) >= 0) {
                return name;
            }
        }
        return null;
    }

    /** Splices the {@code keys=} members into the key column names. */
    static List<String> keyNames(
            final String function, final List<GroupSplice.Member> keys,
            final EvaluationContext ctx) {
        // No keys means the match uses the pointer alone.
        return keys.isEmpty() ? List.of()
                : GroupSplice.splice(function, KEYS_PARAMETER + "= member",
                        keys, ctx, false,
                        "a " + KEYS_PARAMETER + "= member of " + function
                                + " is a column of the dataset under evaluation, written"
                                + " bare");
    }

    /** The candidate tables of a named dataset. */
    static List<IDataTable> tablesNamed(
            final @Nullable DatasetResolver resolver, final String dataset) {
        return ReferencedDatasetVariables.tablesNamed(resolver, dataset);
    }

    /** Stripped text of a cell: null for missing/invalid or whitespace-blank. */
    public static @Nullable String text(final IDataValue cell) {
        if (cell.isMissingOrInvalid()) {
            return null;
        }
        final String text = cell.getValueAsString();
        // Values are stripped so surrounding whitespace never separates two otherwise equal
        // pointers or dataset names.
        return text == null || text.isBlank() ? null : text.strip();
    }

}
