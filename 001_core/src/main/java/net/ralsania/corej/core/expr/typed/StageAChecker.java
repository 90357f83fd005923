/*
 * Type-checks one rule without reading data, collecting findings instead of throwing. Each call to
 * check builds a private instance; run first reports Match_Datasets names repeated
 * case-insensitively, then walks each root expression from roots in order. Before each root it
 * sets where, which prefixes every finding message, and position, against which binding references
 * are ordered. walk sends references to ref, calls to call and binary nodes to binary, then
 * recurses through DomainScan.operands. A flag passed down the walk marks subtrees under a call
 * whose descriptor has a planner, so unknown function names there are not reported.
 */
package net.ralsania.corej.core.expr.typed;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.JoinedRowFold;
import net.ralsania.corej.core.exec.RelrecEntries;
import net.ralsania.corej.core.expr.BuiltinRegistry;
import net.ralsania.corej.core.expr.CheckToExpr;
import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.TokenType;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.convert.BindingInliner;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.BoolListVector;
import net.ralsania.corej.core.expr.eval.DomainScan;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.MetadataAttribute;
import net.ralsania.corej.core.expr.eval.MetadataLevel;
import net.ralsania.corej.core.expr.eval.NameSlots;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.model.LevelCheck;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.corej.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * The type check of a rule before any dataset is read (Stage A): over its bindings, its Check and its Precondition,
 * against the function registry and its Match_Datasets. Columns resolve to no level here
 * ({@link ColumnLevelResolver#STAGE_A}); what needs a dataset is left to the run. Also answers the static types
 * of the metadata accessors and operands.
 */
public final class StageAChecker {

    private static final System.Logger LOGGER = System.getLogger(StageAChecker.class.getName());

    /** The qualifier a matched flag takes: the bare name of a Match_Datasets entry. */
    private static final Pattern BARE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private final Rule rule;
    private final List<String> bindingOrder;
    /**
     * Insertion-ordered, so findings come out in the order the walk met them.
     */
    private final Set<StageAFinding> findings = new LinkedHashSet<>();
    /**
     * The label of the part being checked; run moves it to Match_Datasets and then to each root
     * key, and both add and the failure report in check quote it.
     */
    private String where = "the rule";
    /** The declared index of the binding being checked; the binding count for the Check and Precondition. */
    private int position;

    private StageAChecker(Rule aRule) {
        rule = aRule;
        // The binding names in the map's iteration order, which run and ref take as the declared
        // order; indexes into this list are compared with position.
        bindingOrder = List.copyOf(aRule.getBindings().keySet());
    }

    /** The findings of the rule, armed and unarmed; a failure of the check itself is one CHECKER_FAILURE finding. */
    public static List<StageAFinding> check(Rule aRule) {
        StageAChecker checker = new StageAChecker(aRule);
        // Any RuntimeException from the walk becomes one CHECKER_FAILURE finding naming where,
        // added after the findings gathered so far, so a check that stops partway still reports
        // what it found.
        try {
            checker.run();
        } catch (RuntimeException e) {
            LOGGER.log(System.Logger.Level.WARNING, "the type check failed at " + checker.where, e);
            checker.findings.add(new StageAFinding(StageAErrorKind.CHECKER_FAILURE,
                    "the type check failed at " + checker.where + ": " + e));
        }
        return List.copyOf(checker.findings);
    }

    /** The static type of a metadata or builtin operand name ({@code $dataset_name}, {@code variable_length}, ...). */
    public static @Nullable ExprType builtinOperandType(String aName) {
        // A leading $ is dropped, so $dataset_name and dataset_name get the same type. Builtins
        // are text and record_count is a number; any other name gets whatever ElementTable
        // answers, which may be null.
        String name = aName.startsWith("$") ? aName.substring(1) : aName;
        if (BuiltinRegistry.isBuiltin(name)) {
            return ExprType.Primitive.TEXT;
        }
        return "record_count".equals(name) ? ExprType.Primitive.NUMBER : ElementTable.operandType(name);
    }

    /** The result type of a metadata accessor: a number for lengths and orders, else text. */
    public static ExprType accessorType(MetadataAttribute aAttribute) {
        return switch (aAttribute) {
            case LENGTH, ORDER -> ExprType.Primitive.NUMBER;
            default -> ExprType.Primitive.TEXT;
        };
    }

    /** The expressions checked, by where they stand: the bindings in declared order, the Check, the Precondition. */
    public static Map<String, Expr> roots(Rule aRule) {
        // A LinkedHashMap keeps the order run relies on: bindings first, then Check levels, then
        // the Precondition. The keys become the where labels, such as "binding X" or
        // "Check.<level>".
        Map<String, Expr> out = new LinkedHashMap<>();
        aRule.getBindings().forEach((name, expr) -> out.put("binding " + name, expr));
        // Compiled per-level Check expressions are taken when present; only without them is each
        // effective level's condition converted, and a level whose condition converts to null is
        // left out.
        if (aRule.getCheckLevelExprs() != null) {
            aRule.getCheckLevelExprs().forEach((level, expr) -> out.put("Check." + level, expr));
        } else {
            for (Map.Entry<?, LevelCheck> level : aRule.effectiveCheckLevels().entrySet()) {
                Expr expr = CheckToExpr.toExpr(level.getValue().condition());
                if (expr != null) {
                    out.put("Check." + level.getKey(), expr);
                }
            }
        }
        Expr precondition = CheckToExpr.toExpr(aRule.getPrecondition());
        if (precondition != null) {
            out.put("Precondition", precondition);
        }
        return out;
    }

    private void run() {
        where = "Match_Datasets";
        Set<String> names = new LinkedHashSet<>();
        for (MatchDataset md : entries()) {
            // Names are compared upper-cased with Locale.ROOT, so DM and dm collide; entries
            // without a name are neither counted nor reported, and each later repeat adds its own
            // finding.
            if (md.getName() != null && !names.add(md.getName().toUpperCase(Locale.ROOT))) {
                add(StageAErrorKind.DUPLICATE_MATCH_DATASET_NAME, md.getName()
                        + " is declared more than once — declare each dataset in one entry");
            }
        }
        for (Map.Entry<String, Expr> root : roots(rule).entrySet()) {
            where = root.getKey();
            // A binding root gets its declared index; Check and Precondition roots get the binding
            // count, so they may read every binding. With bindings [a, b], "binding b" gets 1 and
            // "Check.x" gets 2.
            position = root.getKey().startsWith("binding ")
                    ? bindingOrder.indexOf(root.getKey().substring("binding ".length())) : bindingOrder.size();
            walk(root.getValue(), false);
        }
    }

    private void walk(Expr aExpr, boolean aInPlanned) {
        // Calls walk their own operands inside call; references have no operands to walk.
        switch (aExpr) {
            case Expr.Ref r -> ref(r);
            case Expr.Call c -> call(c, aInPlanned);
            default -> {
                if (aExpr instanceof Expr.Binary b) {
                    binary(b);
                }
                DomainScan.operands(aExpr).forEach(o -> walk(o, aInPlanned));
            }
        }
    }

    private void ref(Expr.Ref aRef) {
        String name = aRef.name();
        switch (aRef.kind()) {
            case OPERATION_REF -> {
                // With bindings [a, b, c] and b being checked (position 1), reading a passes,
                // reading b is self-reference and reading c (index 2) is a forward read. In Check
                // or Precondition position equals the count, so only undeclared names are reported
                // there.
                int declared = bindingOrder.indexOf(name);
                if (declared < 0) {
                    add(StageAErrorKind.FORWARD_OR_CYCLIC_BINDING, name + " is never declared — declare it in the"
                            + " rule's Bindings");
                } else if (declared == position) {
                    add(StageAErrorKind.FORWARD_OR_CYCLIC_BINDING, name + " is read by its own expression");
                } else if (declared > position) {
                    add(StageAErrorKind.FORWARD_OR_CYCLIC_BINDING, name + " is read before it is declared — declare"
                            + " it ahead of " + bindingOrder.get(position));
                }
            }
            case DOTTED_REF -> {
                // String.valueOf turns a null qualifier into the text "null", which then matches
                // no entry name. An unknown qualifier is reported only when undeclaredIsKnown,
                // since a wildcard entry name might cover it.
                String qualifier = String.valueOf(MatchDataset.qualifierOf(name));
                MatchDataset entry = entry(qualifier);
                if (RelrecEntries.isForwardEntry(entry)) {
                    add(StageAErrorKind.DOTTED_REF_RELREC_ENTRY, name + " reads a column of the RELREC entry, which"
                            + " relates records and joins no qualified columns — declare the related dataset as its"
                            + " own Match_Datasets entry and qualify by it");
                } else if (entry == null && undeclaredIsKnown()) {
                    add(StageAErrorKind.DOTTED_REF_UNDECLARED, name + " is qualified by " + qualifier
                            + ", which no Match_Datasets entry names");
                }
            }
            case MATCHED_FLAG -> {
                String qualifier = String.valueOf(MatchDataset.qualifierOf(name));
                MatchDataset entry = entry(qualifier);
                // && binds tighter than ||: invalid when the qualifier is not a bare name, or when
                // no entry names it and no wildcard entry could. Otherwise an entry whose
                // Join_Type is inner, with case and surrounding spaces ignored, makes the flag
                // constant.
                if (!BARE_NAME.matcher(qualifier).matches() || entry == null && undeclaredIsKnown()) {
                    add(StageAErrorKind.MATCHED_FLAG_INVALID, "the matched flag " + name + " must be qualified by"
                            + " the bare name of a Match_Datasets entry (<Name>.$matched)");
                } else if (entry != null && entry.getJoinType() != null
                        && "inner".equalsIgnoreCase(entry.getJoinType().strip())) {
                    add(StageAErrorKind.MATCHED_FLAG_INNER_JOIN, "the matched flag " + name + " is true on every row:"
                            + " the entry " + entry.getName() + " is an inner join, which keeps matched rows only —"
                            + " declare Join_Type: left to read it");
                }
            }
            // These reference kinds carry nothing this stage can judge.
            case COLUMN, WILDCARD_COLUMN, BUILTIN -> {
            }
        }
    }

    private void call(Expr.Call aCall, boolean aInPlanned) {
        String name = aCall.name();
        // Starts from the inherited flag and becomes true under a call with a planner; it reaches
        // only the operands, so the call's own name is still judged by the caller's flag.
        boolean planned = aInPlanned;
        if (JoinedRowFold.isQuantifier(name)) {
            // When the operand is joined(…), quantifier has already walked its condition; walking
            // joined(…) again here would report it as a misplaced joined call.
            if (quantifier(aCall)) {
                return;
            }
        } else if (JoinedRowFold.JOINED.equals(name)) {
            // joined(…) anywhere but directly under a quantifier is reported; its operands are
            // still walked below.
            add(StageAErrorKind.JOINED_QUANTIFIER, "joined(…) is read only as the operand of any(…), all(…) or"
                    + " none(…)");
        } else {
            // A name can be both an accessor and a registry function, and each check then runs; an
            // unknown name is reported only when it is neither and no planned call encloses it.
            FunctionDescriptor d = FunctionRegistry.descriptor(name);
            MetadataAttribute accessor = MetadataAttribute.fromFunction(name);
            if (accessor != null) {
                level(aCall, accessor);
            }
            if (d != null) {
                operands(aCall, d);
                planned |= d.planner() != null;
            } else if (accessor == null && !aInPlanned) {
                // Under a planned call (sort descriptors inside by=, say) the planner judges the names it reads.
                add(StageAErrorKind.UNKNOWN_ELEMENT, "no function " + name + "(…) is known");
            }
        }
        for (Expr operand : DomainScan.operands(aCall)) {
            walk(operand, planned);
        }
    }

    /**
     * A quantifier takes one operand; over a condition reading joined columns, that condition under joined(…).
     * True when the operand is the joined(…) form, whose condition this has walked.
     */
    private boolean quantifier(Expr.Call aCall) {
        // A wrong operand count or any keyword gives ARITY and false, so call still walks the
        // operands.
        if (aCall.args().size() != 1 || !aCall.kwargs().isEmpty()) {
            add(StageAErrorKind.ARITY, BoolListVector.quantifierArgumentHint(aCall.name()));
            return false;
        }
        Expr operand = aCall.args().getFirst();
        if (operand instanceof Expr.Call joined && JoinedRowFold.JOINED.equals(joined.name())) {
            // A malformed joined(…) is reported but still counts as the joined form, so true is
            // returned and its operands are walked once.
            if (joined.args().size() != 1 || !joined.kwargs().isEmpty()) {
                add(StageAErrorKind.ARITY, BoolListVector.quantifierArgumentHint(aCall.name()));
            }
            // joined(…) is the quantifier's own form, not a call: only its condition is walked.
            DomainScan.operands(joined).forEach(o -> walk(o, false));
            return true;
        }
        // A bare condition reading a qualified column or matched flag is quantified per row, not
        // over the joined rows; the message shows the joined(…) spelling, e.g. any(X.COL == 1)
        // suggests any(joined(X.COL == 1)).
        if (isCondition(operand) && readsJoinedColumn(operand)) {
            add(StageAErrorKind.JOINED_QUANTIFIER, aCall.name() + "(…) quantifies the condition `"
                    + ExpressionPrinter.print(operand) + "` over joined columns row by row — write "
                    + aCall.name() + "(joined(" + ExpressionPrinter.print(operand) + ")) to fold the joined rows");
        }
        return false;
    }

    /** Binds the operands (arity) and judges each literal operand against its parameter's declared type. */
    private void operands(Expr.Call aCall, FunctionDescriptor aDescriptor) {
        List<@Nullable Expr> bound;
        try {
            // A binding failure is one ARITY finding and ends the literal checks for this call.
            bound = ArgumentBinder.bind(aDescriptor, aCall);
        } catch (ExpressionException e) {
            add(StageAErrorKind.ARITY, e.getMessage());
            return;
        }
        // Only literals are judged; slots left unbound are null and fail the instanceof test, and
        // name slots are skipped because they hold names, not values. A text literal bound to a
        // number parameter gives PARAMETER_TYPE.
        for (int i = 0; i < bound.size(); i++) {
            Parameter p = NameSlots.parameterAt(aDescriptor, i);
            if (bound.get(i) instanceof Expr.Lit lit && p != null && !NameSlots.isNameSlot(p)
                    && !fits(lit.kind(), p.type())) {
                add(StageAErrorKind.PARAMETER_TYPE, "argument '" + p.name() + "' of '" + aCall.name() + "' takes "
                        + p.type().describe() + ", not the literal " + ExpressionPrinter.print(lit));
            }
        }
    }

    /** Whether a literal of the kind can be read as the parameter type; lists are lifted or collected. */
    private static boolean fits(Expr.LitKind aKind, ExprType aType) {
        // Non-primitive parameter types, list literals and substitutions always fit, so only a
        // scalar literal against a scalar type is judged. Text and date accept any non-boolean
        // literal, so a number literal passes for text, while number and boolean need their own
        // kind.
        if (!(aType instanceof ExprType.Primitive type) || aKind == Expr.LitKind.LIST
                || aKind == Expr.LitKind.SUBSTITUTION) {
            return true;
        }
        return switch (type) {
            case NUMBER -> aKind == Expr.LitKind.NUMBER;
            case BOOLEAN -> aKind == Expr.LitKind.BOOLEAN;
            case TEXT, DATE -> aKind != Expr.LitKind.BOOLEAN;
            case DATASET_REFERENCE, ANY -> true;
        };
    }

    /** A metadata accessor's level operand must name a level the attribute is read at. */
    private void level(Expr.Call aCall, MetadataAttribute aAccessor) {
        List<Expr> args = aCall.args();
        // With two operands the second is the level; with one, it is the level only when the
        // accessor places no name at that position (accessorNamePosition < 0).
        Expr level = args.size() == 2 ? args.get(1)
                : args.size() == 1 && NameSlots.accessorNamePosition(aAccessor, aCall) < 0 ? args.getFirst() : null;
        // Only a string literal is judged, so a level given by any other expression passes here.
        if (!(level instanceof Expr.Lit lit) || lit.kind() != Expr.LitKind.STRING) {
            return;
        }
        MetadataLevel parsed = MetadataLevel.tryParse((String) lit.value());
        // An unparseable level and a level the attribute does not support give the same finding.
        if (parsed == null || !aAccessor.supports(parsed)) {
            add(StageAErrorKind.METADATA_LEVEL_ILLEGAL, aCall.name() + "(…) is read at "
                    + aAccessor.supportedLevels() + ", not at " + ExpressionPrinter.print(lit));
        }
    }

    /** Comparisons with a bound list, and membership in a list literal mixing value types. */
    private void binary(Expr.Binary aBinary) {
        // Comparisons and matches examine both sides; in examines only its left side, since a list
        // on the right is the membership form itself.
        List<Expr> compared = switch (aBinary.op()) {
            case EQEQ, NEQ, LT, GT, LE, GE, MATCH, NMATCH -> List.of(aBinary.left(), aBinary.right());
            case IN -> List.of(aBinary.left());
            default -> List.of();
        };
        for (Expr side : compared) {
            // A binding reference is swapped for its bound expression; when the swap gives a
            // different expression and that expression is a list literal or list-returning call,
            // the comparison is reported.
            Expr held = side instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF
                    ? BindingInliner.boundExpression(r, rule.getBindings()) : side;
            if (held != side && isList(held)) {
                add(StageAErrorKind.COMPARISON_WITH_LIST_BINDING, "`" + ExpressionPrinter.print(aBinary)
                        + "` compares " + ((Expr.Ref) side).name() + ", which holds the list `"
                        + ExpressionPrinter.print(held) + "` — compare its members with any(…) or all(…), or test"
                        + " membership with in");
            }
        }
        // For in over a list literal, member kinds are gathered, skipping nested lists and
        // non-literals; [1, 'a'] gives number and string, two kinds, so it is reported.
        if (aBinary.op() == TokenType.IN && aBinary.right() instanceof Expr.Lit list
                && list.kind() == Expr.LitKind.LIST && list.value() instanceof List<?> items) {
            Set<Expr.LitKind> kinds = new LinkedHashSet<>();
            for (Object item : items) {
                if (item instanceof Expr.Lit member && member.kind() != Expr.LitKind.LIST) {
                    kinds.add(member.kind());
                }
            }
            if (kinds.size() > 1) {
                add(StageAErrorKind.HETEROGENEOUS_LIST, "`" + ExpressionPrinter.print(list) + "` mixes "
                        + kinds.stream().map(k -> k.name().toLowerCase(Locale.ROOT)).toList()
                        + " values — membership compares one type: write every member as one");
            }
        }
    }

    private static boolean isList(Expr aExpr) {
        // A call counts as a list when ElementTable declares a ListOf result for its name.
        return aExpr instanceof Expr.Lit l && l.kind() == Expr.LitKind.LIST
                || aExpr instanceof Expr.Call c && ElementTable.resultType(c.name()) instanceof ExprType.ListOf;
    }

    private static boolean isCondition(Expr aExpr) {
        // Comparisons, matches, in and the boolean connectives count as conditions; arithmetic,
        // references and calls do not.
        return switch (aExpr) {
            case Expr.Binary b -> switch (b.op()) {
                case EQEQ, NEQ, LT, GT, LE, GE, MATCH, NMATCH, IN -> true;
                default -> false;
            };
            case Expr.And a -> true;
            case Expr.Or o -> true;
            case Expr.Not n -> true;
            default -> false;
        };
    }

    /** Whether the expression reads a post-join identifier: a qualified column or a matched flag. */
    private static boolean readsJoinedColumn(Expr aExpr) {
        // Recurses through every operand, so one qualified column or matched flag anywhere in the
        // tree makes it true.
        return aExpr instanceof Expr.Ref r
                ? r.kind() == OperandKind.DOTTED_REF || r.kind() == OperandKind.MATCHED_FLAG
                : DomainScan.operands(aExpr).stream().anyMatch(StageAChecker::readsJoinedColumn);
    }

    private List<MatchDataset> entries() {
        return rule.getMatchDatasets() == null ? List.of() : rule.getMatchDatasets();
    }

    private @Nullable MatchDataset entry(String aQualifier) {
        // The first entry whose name equals the qualifier ignoring case; unnamed entries are
        // skipped.
        for (MatchDataset md : entries()) {
            if (md.getName() != null && md.getName().equalsIgnoreCase(aQualifier)) {
                return md;
            }
        }
        return null;
    }

    /** Whether a qualifier no entry names is known to be undeclared: no entry is named by a {@code --} wildcard. */
    private boolean undeclaredIsKnown() {
        // One entry named with -- silences every undeclared-qualifier finding; with no entries at
        // all this is true.
        return entries().stream().noneMatch(md -> md.getName() != null && md.getName().contains("--"));
    }

    private void add(StageAErrorKind aKind, String aMessage) {
        findings.add(new StageAFinding(aKind, where + ": " + aMessage));
    }
}
