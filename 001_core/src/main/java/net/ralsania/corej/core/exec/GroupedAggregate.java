package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandClassifier;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ColumnTypeGate;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;

import org.jspecify.annotations.Nullable;

/**
 * What the grouped aggregates ({@code max}, {@code max_date}, {@code min_date}, {@code record_count},
 * {@code distinct}, {@code sequence}, {@code read_value}, {@code group_first}, {@code group_last}) share: reading the
 * target, {@code domain=}, {@code filter=}, {@code group=} and {@code keep_missings=} when the rule compiles, and when
 * it runs the table read, the rows the filter keeps and the key by which a row of the validated dataset finds its
 * group among the records of another dataset.
 */
public final class GroupedAggregate {

    /** How {@code group_first}/{@code group_last} break a tie on the sort key: the first or last row, or missing. */
    public static final Collection<String> TIES = List.of("first", "last", "missing");

    private static final Set<String> FUNCTIONS = Set.of("max", "max_date", "min_date", "record_count", "distinct",
            "sequence", "read_value", "group_first", "group_last");

    private GroupedAggregate() {
    }

    /** Whether the function is a grouped aggregate. */
    public static boolean isFunction(String aName) {
        return FUNCTIONS.contains(aName);
    }

    /** The values of each group by group key; {@code keyer} gives a validated row's key over another dataset. */
    public record KeyedLists(Map<Object, List<Object>> byKey, @Nullable RowKey keyer) {
        /**
         * No groups and no keyer.
         */
        public static final KeyedLists NONE = new KeyedLists(Map.of(), null);
    }

    /** The group key of a row of the validated dataset. */
    @FunctionalInterface
    public interface RowKey {
        Object of(DataTableMeta aMeta, IDataTable aTable, int aRow);
    }

    /** A {@code group=} over another dataset: the members both datasets carry. */
    public static final class SidedKey {

        private final String function;
        private final List<String> names;
        private final IDataTable site;
        private final int[] siteColumns;

        private SidedKey(String aFunction, List<String> aNames, IDataTable aSite) {
            function = aFunction;
            names = List.copyOf(aNames);
            site = aSite;
            // siteColumns is aligned by position with names, and requireCompatible depends on that
            // alignment.
            siteColumns = GroupKeyIdentity.columnIndices(aSite.getMetaData(), names);
        }

        /** The members the other dataset is grouped by. */
        public List<String> groupedNames() {
            return names;
        }

        /** The key of a validated row, read with its joined and SUPP columns, comparable to the groups' keys. */
        public RowKey keyer() {
            // The meta and table passed in are ignored. The row is read from site, so it must
            // index the table the key was built over.
            return (meta, table, row) -> GroupKeyIdentity.identityKey(site, siteColumns, row);
        }

        /** Refuses a member that is Numeric on one side and Character on the other: its keys never meet. */
        public void requireCompatible(IDataTable aOther) {
            for (int i = 0; i < names.size(); i++) {
                int other = aOther.getMetaData().getColumnIndex(names.get(i));
                ColumnTypeGate.Kind mine = ColumnTypeGate.kindOf(site.getMetaData().getColumn(siteColumns[i]).getType());
                ColumnTypeGate.Kind theirs = ColumnTypeGate.kindOf(aOther.getMetaData().getColumn(other).getType());
                // The check applies only when both kinds are known and the member is not blank on
                // either side.
                if (mine != null && theirs != null && mine != theirs && !GroupKeyIdentity.isBlank(site, names.get(i))
                        && !GroupKeyIdentity.isBlank(aOther, names.get(i))) {
                    throw new ExpressionException(function + " group= member " + names.get(i) + " is " + mine
                            + " on the validated dataset but " + theirs + " on " + aOther.getMetaData().getName()
                            + ": its keys never match — group by a member of one type on both datasets");
                }
            }
        }
    }

    /** Refuses a positional operand after the target: the others are given by keyword. */
    static void rejectPositionalAfterTarget(String aFunction, Expr.Call aCall, String aKeywords) {
        // The target is args[0]. Keyword operands are not counted.
        if (aCall.args().size() > 1) {
            throw new ExpressionException(aFunction + " takes its target as its one positional operand; write "
                    + aKeywords + " by keyword (" + ExpressionPrinter.print(aCall) + ")");
        }
    }

    /** The operand bound to the named parameter, null when it is not given. */
    static @Nullable Expr slot(List<@Nullable Expr> aBound, List<Parameter> aParameters, String aName) {
        // The loop is bounded by both sizes, so a bound list shorter than the parameters yields
        // null rather than failing.
        for (int i = 0; i < aParameters.size() && i < aBound.size(); i++) {
            if (aParameters.get(i).name().equals(aName)) {
                return aBound.get(i);
            }
        }
        return null;
    }

    /** The dataset {@code domain=} names, written bare or quoted; null when it is not given. */
    static @Nullable String readDataset(String aFunction, @Nullable Expr aDomain) {
        if (aDomain == null) {
            return null;
        }
        // A bare dataset name parses as a column reference.
        if (aDomain instanceof Expr.Ref r && r.kind() == OperandKind.COLUMN) {
            return r.name();
        }
        if (aDomain instanceof Expr.Lit l && l.kind() == Expr.LitKind.STRING) {
            return String.valueOf(l.value());
        }
        throw new ExpressionException(aFunction + " domain= names a dataset, such as domain=DM, not "
                + ExpressionPrinter.print(aDomain));
    }

    /** The target read: a column or an expression over the read dataset's columns, never a string. */
    static Expr readTarget(String aFunction, Expr aTarget, @Nullable String aDataset) {
        if (aTarget instanceof Expr.Lit l && l.kind() == Expr.LitKind.STRING) {
            throw new ExpressionException(aFunction + " reads the column " + l.value() + ", written bare: a quoted"
                    + " name is a string, never a column");
        }
        if (aTarget instanceof Expr.Ref r) {
            // This call is made only for its refusal of a foreign qualifier or a non-column
            // reference. The target is returned with its qualifier intact.
            columnName(aFunction, "target", r, aDataset);
        }
        return aTarget;
    }

    /** The expression with {@code Q.COL} written bare where Q is the {@code domain=} dataset it is read on. */
    static Expr stripQualifier(Expr aExpr, @Nullable String aDataset) {
        if (aDataset == null) {
            return aExpr;
        }
        return switch (aExpr) {
            // Only a qualifier equal to the domain, ignoring case, is dropped. For example,
            // AE.AESEQ with domain "ae" becomes AESEQ, reclassified. Any other qualifier stays.
            case Expr.Ref r when r.kind() == OperandKind.DOTTED_REF
                    && aDataset.equalsIgnoreCase(MatchDataset.qualifierOf(r.name())) -> {
                String column = r.name().substring(r.name().indexOf('.') + 1);
                yield new Expr.Ref(column, OperandClassifier.classify(column, -1));
            }
            case Expr.Ref r -> r;
            // List items that are not expressions are kept as they are.
            case Expr.Lit l when l.kind() == Expr.LitKind.LIST && l.value() instanceof List<?> items ->
                new Expr.Lit(l.kind(), items.stream().map(i -> i instanceof Expr e ? stripQualifier(e, aDataset) : i)
                        .toList());
            case Expr.Lit l -> l;
            case Expr.Call c -> {
                // A LinkedHashMap keeps the keyword order of the call.
                Map<String, Expr> kwargs = new LinkedHashMap<>();
                c.kwargs().forEach((k, v) -> kwargs.put(k, stripQualifier(v, aDataset)));
                yield new Expr.Call(c.name(), strip(c.args(), aDataset), kwargs);
            }
            case Expr.Binary b -> new Expr.Binary(stripQualifier(b.left(), aDataset), b.op(),
                    stripQualifier(b.right(), aDataset));
            case Expr.And a -> new Expr.And(strip(a.parts(), aDataset));
            case Expr.Or o -> new Expr.Or(strip(o.parts(), aDataset));
            case Expr.Not n -> new Expr.Not(stripQualifier(n.inner(), aDataset));
        };
    }

    private static List<Expr> strip(List<Expr> aExprs, String aDataset) {
        return aExprs.stream().map(e -> stripQualifier(e, aDataset)).toList();
    }

    /** The {@code filter=} condition, null when it is not given; a bare value is no condition. */
    static @Nullable Expr readFilter(String aFunction, @Nullable Expr aFilter, @Nullable String aDataset) {
        // instanceof is false for null, so a missing filter passes through. A bare column is
        // refused even when it holds booleans.
        if (aFilter instanceof Expr.Lit || aFilter instanceof Expr.Ref) {
            throw new ExpressionException(aFunction + " filter= is a condition over the rows read, such as"
                    + " filter=(AESER == \"Y\"), not " + ExpressionPrinter.print(aFilter));
        }
        return aFilter;
    }

    /**
     * The {@code group=} members: columns written bare, or expressions spliced when the rule runs.
     *
     * @param aRequired whether the function needs a group
     */
    static List<GroupSplice.Member> readGroup(String aFunction, @Nullable Expr aGroup, @Nullable String aDataset,
            boolean aRequired) {
        return readMembers(aFunction, "group", aGroup, aDataset, aRequired);
    }

    /** The members of a member-list parameter ({@code group=}, {@code keys=}, {@code within=}, a key set). */
    static List<GroupSplice.Member> readMembers(String aFunction, String aParameter, @Nullable Expr aList,
            @Nullable String aDataset, boolean aRequired) {
        if (aList == null) {
            if (aRequired) {
                throw new ExpressionException(aFunction + " requires " + aParameter + "=, the columns that form its"
                        + " groups");
            }
            return List.of();
        }
        List<GroupSplice.Member> out = new ArrayList<>();
        for (Expr member : GroupSplice.members(aList)) {
            // Spliced members are tested first, so a Ref that reaches the next branch is a plain
            // column reference.
            GroupSplice.Member spliced = GroupSplice.spliced(member);
            if (spliced != null) {
                out.add(spliced);
            } else if (member instanceof Expr.Ref r) {
                out.add(new GroupSplice.Name(columnName(aFunction, aParameter, r, aDataset)));
            } else {
                throw new ExpressionException(aFunction + " " + aParameter + "= member " + ExpressionPrinter.print(member)
                        + " is a literal, not a column — write the column bare");
            }
        }
        return out;
    }

    /** The column a reference names on the dataset read; a qualifier naming another dataset is refused. */
    static String columnName(String aFunction, String aParameter, Expr.Ref aRef, @Nullable String aDataset) {
        String name = aRef.name();
        switch (aRef.kind()) {
            case COLUMN, WILDCARD_COLUMN -> {
                return name;
            }
            case DOTTED_REF -> {
                String qualifier = MatchDataset.qualifierOf(name);
                // Without domain= the dotted name is kept whole, qualifier included.
                if (aDataset == null) {
                    return name;
                }
                if (aDataset.equalsIgnoreCase(qualifier)) {
                    return name.substring(name.indexOf('.') + 1);
                }
                throw new ExpressionException(aFunction + " " + aParameter + " " + name + " names a column of "
                        + qualifier + ", but it reads " + aDataset + " (domain=) — write the column bare");
            }
            // Operation references and the other reference kinds are refused.
            default -> throw new ExpressionException(aFunction + " " + aParameter + " takes a column, not " + name);
        }
    }

    /** The policy {@code keep_missings=} declares: true keeps rows with a blank key as one group; absent drops them. */
    static GroupKeyPolicy readPolicy(String aFunction, @Nullable Expr aKeepMissings) {
        if (aKeepMissings == null) {
            return GroupKeyPolicy.DROP_MISSING_KEYS;
        }
        // Only a Boolean literal is read. A string "true" is refused.
        if (aKeepMissings instanceof Expr.Lit l && l.value() instanceof Boolean keep) {
            return keep ? GroupKeyPolicy.FOLD_BLANK_KEYS : GroupKeyPolicy.DROP_MISSING_KEYS;
        }
        throw new ExpressionException(aFunction + " keep_missings= takes true or false, not "
                + ExpressionPrinter.print(aKeepMissings));
    }

    /** The column names of the group members at run time. */
    static List<String> groupNames(String aFunction, List<GroupSplice.Member> aMembers, EvaluationContext aCtx,
            boolean aForeign) {
        return GroupSplice.splice(aFunction, "group= member", aMembers, aCtx, aForeign,
                "a group= member is a column of the dataset read, written bare");
    }

    /** The memo key of a grouped call: spliced members are keyed by the columns they named in this run. */
    static String memoKey(String aCanonical, List<GroupSplice.Member> aMembers, List<String> aNames) {
        // The same canonical text can splice different columns from run to run, so the names join
        // the key. For example, "max(X)" with names [A, B] becomes "max(X) group=[A, B]".
        boolean spliced = aMembers.stream().anyMatch(GroupSplice.Spliced.class::isInstance);
        return spliced ? aCanonical + " group=" + aNames : aCanonical;
    }

    /** The column with a leading {@code --} resolved to the domain prefix. */
    static String resolvePrefix(String aColumn, EvaluationContext aCtx) {
        String prefix = aCtx.getDomainPrefix();
        // With prefix "AE", "--SEQ" becomes "AESEQ". Without a prefix, or without a leading "--",
        // the name is unchanged.
        return prefix != null && aColumn.startsWith("--") ? prefix + aColumn.substring(2) : aColumn;
    }

    /**
     * The table read: the validated table with the joined and SUPP columns the names need, or the {@code domain=}
     * dataset (the union of a split domain's parts); null when the study has no such dataset.
     */
    static @Nullable IDataTable resolveTarget(EvaluationContext aCtx, @Nullable String aDataset, List<String> aNames) {
        if (aDataset == null) {
            return GroupReadTable.of(aCtx, aNames);
        }
        List<IDataTable> parts = ReferencedDatasetVariables.tablesNamed(aCtx.getDatasetResolver(), aDataset);
        // No parts gives null. A single part is used directly. Several parts are read as one union
        // under the dataset name.
        return parts.isEmpty() ? null : parts.size() == 1 ? parts.get(0) : new UnionDataTable(aDataset, parts);
    }

    /** The columns the target reads, then the extra names. */
    static List<String> targetNames(Expr aTarget, List<String> aExtra) {
        List<String> out = new ArrayList<>();
        columns(aTarget, out);
        out.addAll(aExtra);
        return out;
    }

    private static void columns(Expr aExpr, List<String> aOut) {
        switch (aExpr) {
            // Columns are listed in order of appearance and duplicates are kept. Other reference
            // kinds contribute nothing.
            case Expr.Ref r when r.kind() == OperandKind.COLUMN || r.kind() == OperandKind.DOTTED_REF
                    || r.kind() == OperandKind.WILDCARD_COLUMN -> aOut.add(r.name());
            case Expr.Ref r -> {
            }
            case Expr.Lit l -> GroupSplice.members(l).forEach(m -> {
                // members returns a non-list literal as its own single item. Without this guard
                // the literal would recurse into itself forever.
                if (m != l) {
                    columns(m, aOut);
                }
            });
            case Expr.Call c -> {
                c.args().forEach(a -> columns(a, aOut));
                c.kwargs().values().forEach(a -> columns(a, aOut));
            }
            case Expr.Binary b -> {
                columns(b.left(), aOut);
                columns(b.right(), aOut);
            }
            case Expr.And a -> a.parts().forEach(p -> columns(p, aOut));
            case Expr.Or o -> o.parts().forEach(p -> columns(p, aOut));
            case Expr.Not n -> columns(n.inner(), aOut);
        }
    }

    /** The rows of the table the filter keeps, null for every row. */
    static @Nullable BitSet filterMask(EvaluationContext aCtx, IDataTable aTable, @Nullable Expr aFilter,
            boolean aForeign) {
        if (aFilter == null) {
            return null;
        }
        EvaluationContext ctx = targetContext(aCtx, aTable, aForeign, List.of(aFilter));
        // The filter is evaluated once over every row of the table in a single run.
        return ExprCompiler.bool(aFilter).eval(new EvalRun(ctx, 0, ctx.rowCount()));
    }

    /**
     * The group key over the {@code domain=} table: the members both it and the validated dataset carry.
     *
     * @throws DegenerateGroupKeyException when no member is on both sides
     */
    static SidedKey sidedKey(EvaluationContext aCtx, String aFunction, IDataTable aTable, List<String> aNames) {
        // site is the validated table widened with the joined and SUPP columns the names need.
        IDataTable site = GroupReadTable.of(aCtx, aNames);
        List<String> both = new ArrayList<>();
        List<String> oneSided = new ArrayList<>();
        for (String name : aNames) {
            boolean mine = site.getMetaData().getColumnIndex(name) >= 0;
            boolean theirs = aTable.getMetaData().getColumnIndex(name) >= 0;
            if (mine && theirs) {
                both.add(name);
            } else if (mine || theirs) {
                oneSided.add(name);
            }
        }
        // A key with no shared member would put every row in one group.
        if (both.isEmpty()) {
            throw new DegenerateGroupKeyException(aFunction, aNames, String.valueOf(aTable.getMetaData().getName()),
                    oneSided);
        }
        return new SidedKey(aFunction, both, site);
    }

    /** The label of a grouping in the log. */
    static String logContext(EvaluationContext aCtx, String aFunction) {
        return aFunction + " on " + aCtx.datasetName();
    }

    /** Two groups under one key, which the grouping never makes. */
    static RuntimeException sharedKey(String aFunction, Object aKey) {
        return new IllegalStateException(aFunction + ": two groups share the key " + aKey);
    }

    /**
     * The context an expression over the table is read in: the validated context on its own rows, or one of the
     * {@code domain=} dataset (its own prefix, no merged view) for another dataset.
     */
    static EvaluationContext targetContext(EvaluationContext aCtx, IDataTable aTable, boolean aForeign,
            List<Expr> aExprs) {
        if (!aForeign) {
            return aCtx.toBuilder().table(aTable).build();
        }
        String prefix = DatasetIdentity.domainPrefix(aTable);
        // A foreign table is read under its own domain prefix, which also serves as its domain
        // name. The validated dataset's merged view, wildcard prefix and numeric expectations do
        // not carry over.
        return aCtx.toBuilder().table(aTable).mergedView(null).domainPrefix(prefix).domainName(prefix)
                .variableWildcardPrefix(null).numericExpectedColumns(Set.of()).build();
    }

    /** A constant of a given type, which may be a cell. */
    static ConstVector constantCell(DataValueType aType, Object aValue) {
        return new ConstVector(aValue, aType, TypedValue.resolved(aType, aValue));
    }

    /** Whether a wildcard name is {@code --} followed by a plain name: one column of the dataset's domain. */
    static boolean isDomainPrefixWildcard(String aName) {
        // "--SEQ" qualifies. "--" alone and "--SEQ*" do not.
        return aName.startsWith("--") && aName.length() > 2
                && aName.substring(2).chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_');
    }
}
