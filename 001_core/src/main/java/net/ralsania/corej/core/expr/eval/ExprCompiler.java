/*
 * Turns a parsed expression tree into lambda plans before any row is read, then evaluates them
 * over a run. A condition becomes a BoolPlan answering a BitSet of the rows where it holds, and a
 * value becomes a ValuePlan answering a Vector. bool and value call each other, so a comparison
 * inside a value becomes a boolean vector, and a value in condition position goes through truth.
 * Calls are resolved against FunctionRegistry at build time, with metadata accessors as the
 * fallback, and static-string parameters are checked at that point too. Public helpers expose the
 * operator and literal vocabulary, plus bind-time checks of sort-reader keywords.
 */
package net.ralsania.corej.core.expr.eval;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.ralsania.corej.core.exec.BindingValue;
import net.ralsania.corej.core.exec.ColumnTypedAbsence;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.JoinedRowFold;
import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.TokenType;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.ast.Substitution;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Compiles an expression into plans evaluated column-wise over the rows of a run: a condition into an
 * {@link ExprProgram.BoolPlan} answering the rows where it holds, a value into a {@link ValuePlan} answering a
 * {@link Vector}.
 */
public final class ExprCompiler {

    /** The values of an expression over the rows of a run. */
    @FunctionalInterface
    public interface ValuePlan {
        /**
         * Answers null when the underlying call answers null, so callers that need a value wrap
         * the answer in Objects.requireNonNull.
         */
        @Nullable Vector eval(EvalRun aRun);
    }

    /** The comparison operators a condition is written with, by spelling, in the order the compiler plans them. */
    private static final Map<String, TokenType> COMPARISONS = new LinkedHashMap<>();

    /**
     * Per function, the parameters whose operand must be written as a string literal, with the values it may take
     * (empty: any text). Checked when a call is compiled.
     */
    private static final Map<String, Map<String, Set<String>>> STATIC_STRINGS = Map.of(
            "split_by", Map.of("separator", Set.of()));

    static {
        // spellings and types are parallel arrays: index i of one pairs with index i of the other,
        // and the LinkedHashMap keeps this order for comparisonMarkers.
        String[] spellings = {"==", "!=", "<", ">", "<=", ">=", "=~", "!~", "in"};
        TokenType[] types = {TokenType.EQEQ, TokenType.NEQ, TokenType.LT, TokenType.GT, TokenType.LE, TokenType.GE,
            TokenType.MATCH, TokenType.NMATCH, TokenType.IN};
        for (int i = 0; i < spellings.length; i++) {
            COMPARISONS.put(spellings[i], types[i]);
        }
    }

    private ExprCompiler() {
    }

    /** The compiled condition. */
    public static ExprProgram compile(Expr aExpr) {
        // Unknown functions, bad static-string operands and ill-formed substitution patterns are
        // refused here, while the plan is built, rather than when rows are evaluated.
        return new ExprProgram(bool(aExpr));
    }

    /** Compiles and evaluates a value expression over the context's table. */
    public static @Nullable Vector evaluateValueExpression(Expr aExpr, EvaluationContext aCtx) {
        // The run starts at offset 0 and spans every row of the context's table.
        return value(aExpr).eval(new EvalRun(aCtx, 0, aCtx.rowCount()));
    }

    /** Compiles and evaluates a condition over the context's table. */
    public static BitSet evaluateCondition(Expr aExpr, EvaluationContext aCtx) {
        return bool(aExpr).eval(new EvalRun(aCtx, 0, aCtx.rowCount()));
    }

    // ---- Conditions -------------------------------------------------------------------------------------------

    /** The plan answering the rows where the condition holds. */
    public static ExprProgram.BoolPlan bool(Expr aExpr) {
        // Case order matters: the guarded Binary and quantifier Call cases must come before the
        // plain Binary and Call cases that would otherwise catch them.
        return switch (aExpr) {
            case Expr.And and -> {
                List<ExprProgram.BoolPlan> parts = bools(and.parts());
                yield run -> {
                    // Starts with every row set and narrows it part by part. Once no row is left,
                    // the loop stops before evaluating further parts. For example, over 4 rows,
                    // parts answering {0,2} then {} end at {}, and a third part is never
                    // evaluated.
                    BitSet out = new BitSet(run.rowCount());
                    out.set(0, run.rowCount());
                    for (ExprProgram.BoolPlan part : parts) {
                        if (out.isEmpty()) {
                            break;
                        }
                        out.and(part.eval(run));
                    }
                    return out;
                };
            }
            case Expr.Or or -> {
                List<ExprProgram.BoolPlan> parts = bools(or.parts());
                yield run -> {
                    // Unlike the conjunction, every part is evaluated, starting from an empty set.
                    BitSet out = new BitSet(run.rowCount());
                    for (ExprProgram.BoolPlan part : parts) {
                        out.or(part.eval(run));
                    }
                    return out;
                };
            }
            case Expr.Not not -> {
                ExprProgram.BoolPlan inner = bool(not.inner());
                yield run -> {
                    // The clone is needed because truth hands back a kernel's BitSet as is, and
                    // flipping it in place would alter the inner answer.
                    BitSet out = (BitSet) inner.eval(run).clone();
                    // Only the run's rows are flipped, so bits at or beyond rowCount stay clear.
                    out.flip(0, run.rowCount());
                    return out;
                };
            }
            case Expr.Binary b when isCondition(b.op()) -> comparison(b);
            case Expr.Call c when JoinedRowFold.isQuantifier(c.name()) -> quantifier(c);
            case Expr.Call c -> {
                ValuePlan call = call(c);
                // A call's answer may be a BitSet from a predicate or a Vector; truth accepts
                // both.
                yield run -> truth(call.eval(run), run.rowCount());
            }
            case Expr.Binary b -> truthOf(value(b));
            case Expr.Ref r -> truthOf(value(r));
            case Expr.Lit l -> truthOf(value(l));
        };
    }

    private static List<ExprProgram.BoolPlan> bools(List<Expr> aParts) {
        List<ExprProgram.BoolPlan> out = new ArrayList<>(aParts.size());
        for (Expr part : aParts) {
            out.add(bool(part));
        }
        return out;
    }

    private static ExprProgram.BoolPlan truthOf(ValuePlan aPlan) {
        return run -> truth(aPlan.eval(run), run.rowCount());
    }

    /** The rows where a value is true; a list in condition position is refused, since it is not one answer. */
    static BitSet truth(@Nullable Object aAnswer, int aRows) {
        // A predicate's BitSet is returned itself, not copied.
        if (aAnswer instanceof BitSet bits) {
            return bits;
        }
        BitSet out = new BitSet(aRows);
        // A call with no answer holds on no row.
        if (aAnswer == null) {
            return out;
        }
        if (aAnswer instanceof BoolListVector) {
            throw new RuleDefinitionException("a list<boolean> is not a condition: quantify it with any(…), all(…) "
                    + "or none(…)");
        }
        Vector v = (Vector) aAnswer;
        for (int r = 0; r < aRows; r++) {
            Object value = v.value(r).resolved();
            // Only Boolean true, or the text "true" in any letter case, sets a row. For example,
            // cells true, "True", "yes" and 1 set rows 0 and 1 only, and a missing cell leaves its
            // row clear.
            if (Boolean.TRUE.equals(value) || value instanceof String s && "true".equalsIgnoreCase(s)) {
                out.set(r);
            }
        }
        return out;
    }

    /**
     * Only operators listed in COMPARISONS make conditions; SUBST and the arithmetic operators
     * fall through to the value plans.
     */
    private static boolean isCondition(TokenType aOp) {
        return COMPARISONS.containsValue(aOp);
    }

    /**
     * Both sides are compiled once, here, and the operator then picks the row test.
     */
    private static ExprProgram.BoolPlan comparison(Expr.Binary aBinary) {
        ValuePlan left = value(aBinary.left());
        ValuePlan right = value(aBinary.right());
        return switch (aBinary.op()) {
            case EQEQ -> pairwise(left, right, Primitives::equal);
            case NEQ -> pairwise(left, right, (l, r) -> !Primitives.equal(l, r));
            case LT -> ordered(left, right, c -> c < 0);
            case GT -> ordered(left, right, c -> c > 0);
            case LE -> ordered(left, right, c -> c <= 0);
            case GE -> ordered(left, right, c -> c >= 0);
            case MATCH -> matches(left, right, true);
            case NMATCH -> matches(left, right, false);
            case IN -> membership(left, right);
            // Cannot be reached through bool, whose guard admits only operators in COMPARISONS.
            default -> throw new IllegalStateException("not a comparison: " + aBinary.op());
        };
    }

    private static ExprProgram.BoolPlan pairwise(ValuePlan aLeft, ValuePlan aRight,
            BiPredicate<TypedValue, TypedValue> aTest) {
        return run -> {
            // A side that answers no vector fails here with the message "no value".
            Vector l = Objects.requireNonNull(aLeft.eval(run), "no value");
            Vector r = Objects.requireNonNull(aRight.eval(run), "no value");
            BitSet out = new BitSet(run.rowCount());
            for (int row = 0; row < run.rowCount(); row++) {
                // Each row is compared on its own, and scalar refuses a list on either side.
                if (aTest.test(scalar(l.value(row)), scalar(r.value(row)))) {
                    out.set(row);
                }
            }
            return out;
        };
    }

    private static ExprProgram.BoolPlan ordered(ValuePlan aLeft, ValuePlan aRight,
            IntPredicate aHolds) {
        return pairwise(aLeft, aRight, (l, r) -> {
            // Primitives.compare answers null when two values have no order between them. Such a
            // row is left clear under every ordering operator, so both a < b and a >= b are false
            // for it.
            Integer c = Primitives.compare(l, r);
            return c != null && aHolds.test(c);
        });
    }

    /** A list where one value is compared is refused. */
    private static TypedValue scalar(TypedValue aValue) {
        // Only the resolved value is inspected: any Collection is refused, whatever its members.
        if (aValue.resolved() instanceof Collection) {
            throw new RuleDefinitionException("a list is compared where one value is expected — compare its members "
                    + "with any(…)/all(…), or test membership with in");
        }
        return aValue;
    }

    private static ExprProgram.BoolPlan matches(ValuePlan aLeft, ValuePlan aRight, boolean aMatch) {
        return run -> {
            Vector l = Objects.requireNonNull(aLeft.eval(run));
            Vector r = Objects.requireNonNull(aRight.eval(run));
            BitSet out = new BitSet(run.rowCount());
            // A constant string pattern is compiled once per run. Otherwise each row's right-hand
            // text is compiled on its own, so an invalid pattern fails only on the row that
            // carries it.
            Pattern constant = r instanceof ConstVector c && c.value() instanceof String s ? pattern(s) : null;
            for (int row = 0; row < run.rowCount(); row++) {
                TypedValue text = scalar(l.value(row));
                Pattern p = constant;
                if (p == null) {
                    String source = r.value(row).text();
                    // A right-hand cell with no text yields no pattern, and so no match on that
                    // row.
                    p = source == null ? null : pattern(source);
                }
                // find accepts a match anywhere in the text, so pattern "ab" matches "xaby". found
                // is false for a missing left cell or no pattern, so under !~ (aMatch false) such
                // rows are set.
                boolean found = p != null && !text.isMissing() && p.matcher(Objects.requireNonNull(text.text())).find();
                if (found == aMatch) {
                    out.set(row);
                }
            }
            return out;
        };
    }

    /**
     * Turns Java's syntax error into a rule error that quotes the pattern and the regex engine's
     * description.
     */
    private static Pattern pattern(String aSource) {
        try {
            return Pattern.compile(aSource);
        } catch (PatternSyntaxException e) {
            throw new RuleDefinitionException("the pattern /" + aSource + "/ is not a valid regular expression: "
                    + e.getDescription());
        }
    }

    private static ExprProgram.BoolPlan membership(ValuePlan aLeft, ValuePlan aRight) {
        return run -> {
            Vector l = Objects.requireNonNull(aLeft.eval(run));
            Vector r = Objects.requireNonNull(aRight.eval(run));
            BitSet out = new BitSet(run.rowCount());
            // A constant right side builds its member set once per run, not once per row.
            Primitives.MemberSet constant = r instanceof ConstVector c ? Primitives.MemberSet.of(c.value()) : null;
            for (int row = 0; row < run.rowCount(); row++) {
                Primitives.MemberSet members = constant != null ? constant
                        : Primitives.MemberSet.of(members(r.value(row)));
                if (members.contains(scalar(l.value(row)))) {
                    out.set(row);
                }
            }
            return out;
        };
    }

    private static @Nullable Object members(TypedValue aValue) {
        // A missing right-hand cell becomes a one-member list holding that cell, so membership is
        // tested against the cell rather than against a null resolved value.
        return aValue.isMissing() ? List.of(aValue.cell()) : aValue.resolved();
    }

    /** {@code any|all|none(x)}: over {@code joined(condition)}, over a list of booleans, or over a list value. */
    private static ExprProgram.BoolPlan quantifier(Expr.Call aCall) {
        // Cannot be null here: both bool and value reach this method only when isQuantifier holds
        // for the name.
        JoinedRowFold.Quantifier q = Objects.requireNonNull(JoinedRowFold.quantifier(aCall.name()));
        // A quantifier takes exactly one positional argument and no keywords; anything else is
        // refused with the quantifier's hint.
        if (aCall.args().size() != 1 || !aCall.kwargs().isEmpty()) {
            throw new RuleDefinitionException(BoolListVector.quantifierArgumentHint(aCall.name()));
        }
        Expr arg = aCall.args().getFirst();
        // The joined(condition) form evaluates the condition over the run's rows, then lets
        // JoinedRowFold reduce those rows under the quantifier.
        if (arg instanceof Expr.Call joined && JoinedRowFold.JOINED.equals(joined.name())) {
            if (joined.args().size() != 1 || !joined.kwargs().isEmpty()) {
                throw new RuleDefinitionException(aCall.name() + "(…) over joined rows takes one argument: "
                        + "joined(<condition>)");
            }
            ExprProgram.BoolPlan condition = bool(joined.args().getFirst());
            return run -> JoinedRowFold.fold(q, condition.eval(run), run.ctx(), run.rowCount());
        }
        ValuePlan operand = value(arg);
        return run -> {
            Vector v = operand.eval(run);
            // A list of booleans reduces itself under the quantifier.
            if (v instanceof BoolListVector bools) {
                return bools.reduce(q, run.rowCount());
            }
            BitSet out = new BitSet(run.rowCount());
            // A null operand vector stops the loop at once, so every row stays clear.
            for (int row = 0; v != null && row < run.rowCount(); row++) {
                // Every row must hold a collection; a scalar cell is refused with the quantifier
                // hint.
                if (!(v.value(row).resolved() instanceof Collection<?> items)) {
                    throw new RuleDefinitionException(BoolListVector.quantifierArgumentHint(aCall.name()));
                }
                int held = 0;
                for (Object item : items) {
                    // Only Boolean.TRUE counts as held. For [true, null, false], held is 1: ANY
                    // holds, ALL fails (1 ≠ 3), NONE fails. An empty list gives held 0 = size 0,
                    // so ALL and NONE hold and ANY fails.
                    if (Boolean.TRUE.equals(item)) {
                        held++;
                    }
                }
                boolean holds = switch (q) {
                    case ANY -> held > 0;
                    case ALL -> held == items.size();
                    case NONE -> held == 0;
                };
                // The two-argument set both sets and clears, so a false answer leaves the row
                // clear.
                out.set(row, holds);
            }
            return out;
        };
    }

    // ---- Values -----------------------------------------------------------------------------------------------

    /** The plan answering the values of an expression. */
    public static ValuePlan value(Expr aExpr) {
        // As in bool, the guarded cases must come before the general Call and Binary cases, and
        // SUBST must be checked before arithmetic.
        return switch (aExpr) {
            case Expr.Lit l -> literal(l);
            case Expr.Ref r -> Operands.plan(r);
            case Expr.Call c when JoinedRowFold.isQuantifier(c.name()) -> booleans(bool(c));
            case Expr.Call c -> {
                ValuePlan call = call(c);
                yield run -> {
                    Object answer = call.eval(run);
                    // A predicate's BitSet becomes a boolean vector over the run's rows; a Vector
                    // or a null answer is passed through unchanged.
                    return answer instanceof Vector v || answer == null ? (Vector) answer
                            : booleans((BitSet) answer, run.rowCount());
                };
            }
            case Expr.Binary b when isCondition(b.op()) -> booleans(bool(b));
            case Expr.Binary b when b.op() == TokenType.SUBST -> substitution(b);
            case Expr.Binary b -> arithmetic(b);
            case Expr.And a -> booleans(bool(a));
            case Expr.Or o -> booleans(bool(o));
            case Expr.Not n -> booleans(bool(n));
        };
    }

    private static ValuePlan booleans(ExprProgram.BoolPlan aPlan) {
        return run -> booleans(aPlan.eval(run), run.rowCount());
    }

    static Vector booleans(BitSet aBits, int aRows) {
        // The method reference keeps the BitSet itself, not a copy, so row r reads aBits.get(r).
        return new ComputedVector(aRows, DataValueType.BOOLEAN, aBits::get);
    }

    private static ValuePlan literal(Expr.Lit aLit) {
        if (aLit.kind() == Expr.LitKind.LIST) {
            List<ValuePlan> members = new ArrayList<>();
            boolean constant = true;
            for (Object item : (List<?>) Objects.requireNonNull(aLit.value())) {
                Expr member = (Expr) item;
                // A list is constant only when every member is itself a literal.
                constant &= member instanceof Expr.Lit;
                members.add(value(member));
            }
            if (constant) {
                return run -> {
                    List<Object> values = new ArrayList<>(members.size());
                    for (ValuePlan member : members) {
                        // Every member here is a literal, whose plan answers a ConstVector, so row
                        // 0 stands for every row. The members then form one constant list, and a
                        // missing member keeps its missing marker.
                        TypedValue v = Objects.requireNonNull(member.eval(run)).value(0);
                        values.add(v.isMissing() ? Objects.requireNonNull(v.missing())
                                : Objects.requireNonNull(v.resolved()));
                    }
                    return ConstVector.of(values);
                };
            }
            // A list with a computed member becomes a ListVector holding one vector per member.
            return run -> {
                List<Vector> elements = new ArrayList<>(members.size());
                for (ValuePlan member : members) {
                    elements.add(Objects.requireNonNull(member.eval(run)));
                }
                return new ListVector(run.rowCount(), elements);
            };
        }
        // A scalar literal answers the same ConstVector on every run; it is built once, when the
        // plan is built.
        ConstVector constant = ConstVector.of(aLit.value());
        return run -> constant;
    }

    private static ValuePlan substitution(Expr.Binary aBinary) {
        ValuePlan text = value(aBinary.left());
        // The right side must be a literal carrying a Substitution; anything else is refused at
        // build time.
        if (!(aBinary.right() instanceof Expr.Lit lit && lit.value() instanceof Substitution s)) {
            throw new RuleDefinitionException("=~ s/…/…/ takes a substitution literal on its right");
        }
        // The pattern is compiled once, here, so an invalid one fails before any row is read.
        Pattern p = pattern(s.pattern());
        return run -> {
            Vector v = Objects.requireNonNull(text.eval(run));
            return new ComputedVector(run.rowCount(), DataValueType.STRING, row -> {
                TypedValue tv = scalar(v.value(row));
                // A missing text stays null. replaceAll replaces every match, and the replacement
                // follows Matcher's rules for group references: pattern a with replacement b turns
                // "banana" into "bbnbnb".
                return tv.isMissing() ? null : p.matcher(Objects.requireNonNull(tv.text())).replaceAll(s.replacement());
            });
        };
    }

    private static ValuePlan arithmetic(Expr.Binary aBinary) {
        ValuePlan left = value(aBinary.left());
        ValuePlan right = value(aBinary.right());
        TokenType op = aBinary.op();
        return run -> {
            Vector l = Objects.requireNonNull(left.eval(run));
            Vector r = Objects.requireNonNull(right.eval(run));
            // The result is LONG only when both sides are declared LONG and the operator is not
            // division, so 7 / 2 over two LONG columns gives DOUBLE 3.5.
            boolean integral = integral(l.declaredType()) && integral(r.declaredType()) && op != TokenType.SLASH;
            return new ComputedVector(run.rowCount(), integral ? DataValueType.LONG : DataValueType.DOUBLE, row -> {
                BigDecimal a = number(scalar(l.value(row)));
                BigDecimal b = number(scalar(r.value(row)));
                // A missing or non-numeric operand, or a division by zero, gives null for that row
                // instead of an exception.
                if (a == null || b == null || op == TokenType.SLASH && b.signum() == 0) {
                    return null;
                }
                BigDecimal result = switch (op) {
                    case PLUS -> a.add(b);
                    case MINUS -> a.subtract(b);
                    case STAR -> a.multiply(b);
                    // DECIMAL64 keeps 16 significant digits with half-even rounding, so 1 / 3
                    // gives 0.3333333333333333.
                    case SLASH -> a.divide(b, MathContext.DECIMAL64);
                    default -> throw new RuleDefinitionException("the operator " + op + " does not apply to values");
                };
                // The casts to Object stop Java from promoting both branches of the conditional to
                // double, which would turn a long result into a double.
                return integral ? (Object) result.longValue() : (Object) result.doubleValue();
            });
        };
    }

    /**
     * Only a declared LONG counts as integral for choosing the result type.
     */
    private static boolean integral(DataValueType aType) {
        return aType == DataValueType.LONG;
    }

    private static @Nullable BigDecimal number(TypedValue aValue) {
        if (aValue.isMissing()) {
            return null;
        }
        BigDecimal n = Primitives.numberOf(aValue);
        // A value with no numeric form has its text parsed instead, so the text "12" in a string
        // cell still adds as a number.
        return n != null ? n : Primitives.parseNumber(Objects.requireNonNull(aValue.text()));
    }

    // ---- Calls ------------------------------------------------------------------------------------------------

    /**
     * The plan of a registered function: its answer, a {@link Vector} or a {@link BitSet}. A group reader or value
     * aggregate runs over the real rows of a merged view whose joins repeat them.
     */
    private static ValuePlan call(Expr.Call aCall) {
        ValuePlan plan = kernelCall(aCall);
        // Value aggregates and boolean operators are wrapped to run over the real rows of a merged
        // view. The boolean ones pass through truth and then become a boolean vector again.
        if (RealRowAggregates.VALUE_AGGREGATES.contains(aCall.name())) {
            return RealRowAggregates.value(aCall, plan);
        }
        if (RealRowAggregates.BOOLEAN_OPERATORS.contains(aCall.name())) {
            ExprProgram.BoolPlan rows = RealRowAggregates.bool(aCall, run -> truth(plan.eval(run), run.rowCount()));
            return run -> booleans(rows.eval(run), run.rowCount());
        }
        return plan;
    }

    private static ValuePlan kernelCall(Expr.Call aCall) {
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        // An unregistered name falls back to a metadata accessor, and is refused as an unknown
        // function, at build time, if none matches.
        if (d == null) {
            MetadataAttribute accessor = MetadataAttribute.fromFunction(aCall.name());
            if (accessor == null) {
                throw new RuleDefinitionException("unknown function " + aCall.name() + "(…)");
            }
            EvalFunction read = MetadataAccessors.plan(accessor, aCall);
            // The accessor's plan takes no operand vectors, and its answer is cast to a Vector.
            return run -> (Vector) read.apply(run, List.of());
        }
        // ArgumentBinder lines up positional and keyword arguments with the descriptor's parameter
        // indexes, leaving null where an optional parameter is not given.
        List<@Nullable Expr> bound = ArgumentBinder.bind(d, aCall);
        for (String parameter : STATIC_STRINGS.getOrDefault(d.name(), Map.of()).keySet()) {
            Parameter p = d.parameter(parameter);
            // The operand is found by the parameter's position in the descriptor's list, the same
            // indexing the binder used.
            Expr operand = p == null ? null : bound.get(d.parameters().indexOf(p));
            if (operand != null) {
                staticString(aCall, parameter, operand);
            }
        }
        // A function with its own planner builds its kernel from the raw call. It receives no
        // evaluated operands, only the keyword expressions as written.
        if (d.planner() != null) {
            EvalFunction planned = d.planner().plan(aCall);
            return run -> asVector(planned.apply(run, List.of(), aCall.kwargs()), run.rowCount());
        }
        EvalFunction kernel = Objects.requireNonNull(d.function(), d.name());
        List<@Nullable ValuePlan> operands = new ArrayList<>(bound.size());
        for (int i = 0; i < bound.size(); i++) {
            Expr operand = bound.get(i);
            Parameter p = NameSlots.parameterAt(d, i);
            // A name-slot operand yields the name it spells rather than that column's values; any
            // other operand is compiled as a value.
            operands.add(operand == null ? null
                    : p != null && NameSlots.isNameSlot(p) ? nameOf(operand) : value(operand));
        }
        return run -> {
            List<@Nullable Vector> args = new ArrayList<>(operands.size());
            for (ValuePlan operand : operands) {
                // A cursor column the dataset lacks is typed by this call site.
                args.add(operand == null ? null : ColumnTypedAbsence.cursorValueAtSite(operand.eval(run), run, aCall));
            }
            // The keyword expressions are passed as written, for kernels that read them. A BitSet
            // answer is turned into a boolean vector by asVector.
            return asVector(kernel.apply(run, args, aCall.kwargs()), run.rowCount());
        };
    }

    private static @Nullable Vector asVector(@Nullable Object aAnswer, int aRows) {
        return aAnswer instanceof BitSet bits ? booleans(bits, aRows) : (Vector) aAnswer;
    }

    /** A name slot's operand: the name it spells, {@code --X} with the dataset's prefix. */
    private static ValuePlan nameOf(Expr aOperand) {
        // A column-shaped reference becomes its name, resolved against the run's context each time
        // the plan runs. Any other operand, such as a string literal, is evaluated as a value.
        if (aOperand instanceof Expr.Ref ref && NameSlots.isColumnShapedRef(ref)) {
            return run -> ConstVector.of(Operands.columnName(ref, run.ctx()));
        }
        return value(aOperand);
    }

    /**
     * The text of a parameter written as a static string literal, checked against the values it may take.
     *
     * @throws RuleDefinitionException when the operand is not a string literal or names no allowed value
     */
    public static String staticString(Expr.Call aCall, String aParameter, @Nullable Expr aOperand) {
        // An empty allowed set means any text is accepted.
        Set<String> allowed = STATIC_STRINGS.getOrDefault(aCall.name(), Map.of()).getOrDefault(aParameter, Set.of());
        if (!(aOperand instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.STRING
                && lit.value() instanceof String text) || !allowed.isEmpty() && !allowed.contains(text)) {
            // Refused when the operand is absent, is not a string literal, or falls outside a
            // non-empty allowed set. split_by with separator=COL fails, while separator="," passes
            // because its set is empty.
            throw new RuleDefinitionException(aCall.name() + "(…): argument '" + aParameter + "' takes "
                    + (allowed.isEmpty() ? "a string literal" : "one of " + new TreeSet<>(allowed)) + " written in "
                    + "place, not " + (aOperand == null ? "nothing" : ExpressionPrinter.print(aOperand)));
        }
        // text is bound by the pattern match in the condition above.
        return text;
    }

    // ---- The compiler's vocabulary, for the language surface ---------------------------------------------------

    /** The comparison operators of conditions, in the order the compiler plans them. */
    public static List<String> comparisonMarkers() {
        // The copy keeps the spelling order of COMPARISONS, and callers cannot change the map
        // through it.
        return List.copyOf(COMPARISONS.keySet());
    }

    /** Per registered function, the parameters that take a static string literal. */
    public static Map<String, Set<String>> staticStringParameters() {
        // The TreeMap orders functions by name.
        Map<String, Set<String>> out = new TreeMap<>();
        staticStringVocabularies().forEach((fn, parameters) -> out.put(fn, Set.copyOf(parameters.keySet())));
        return out;
    }

    /** Per registered function and static string parameter, the values it may take (null: any text). */
    public static Map<String, Map<String, @Nullable Set<String>>> staticStringVocabularies() {
        Map<String, Map<String, @Nullable Set<String>>> out = new TreeMap<>();
        STATIC_STRINGS.forEach((fn, parameters) -> {
            // Only functions found in FunctionRegistry are listed, even when STATIC_STRINGS names
            // more.
            if (FunctionRegistry.descriptor(fn) != null) {
                Map<String, @Nullable Set<String>> vocabularies = new TreeMap<>();
                // An empty allowed set is reported as null, read as any text.
                parameters.forEach((p, allowed) -> vocabularies.put(p, allowed.isEmpty() ? null : allowed));
                out.put(fn, vocabularies);
            }
        });
        return out;
    }

    /**
     * The static literal parameters read only when the plan is built, as {@code function.parameter} with the
     * literal's type: those of the functions that plan their own call.
     */
    public static Map<String, String> planBuildLiteralParameters() {
        Map<String, String> out = new TreeMap<>();
        staticStringParameters().forEach((fn, parameters) -> {
            // Cannot be null here: staticStringParameters keeps only registered functions.
            FunctionDescriptor d = Objects.requireNonNull(FunctionRegistry.descriptor(fn));
            if (d.planner() != null) {
                // Keys take the form function.parameter, such as split_by.separator, and are
                // listed only when that function has its own planner.
                parameters.forEach(p -> out.put(fn + "." + p,
                        Objects.requireNonNull(d.parameter(p)).type().describe()));
            }
        });
        return out;
    }

    /**
     * Whether an accessor takes {@code dataset=} to read another dataset's variable: as its registered parameters
     * say, else every variable accessor.
     */
    public static boolean takesDatasetKeyword(MetadataAttribute aAttribute) {
        FunctionDescriptor d = FunctionRegistry.descriptor(aAttribute.functionName());
        // An accessor with no descriptor takes dataset= only when its scope is VARIABLE.
        return d != null ? d.parameter("dataset") != null : aAttribute.scope() == MetadataAttribute.Scope.VARIABLE;
    }

    /** Whether the expression is a call of a metadata accessor or provider-backed function answering a list. */
    public static boolean isListAccessor(Expr aExpr) {
        if (!(aExpr instanceof Expr.Call c)) {
            return false;
        }
        FunctionDescriptor d = FunctionRegistry.descriptor(c.name());
        // All three are needed: a descriptor, a provider or matching accessor, and a declared list
        // result type.
        return d != null && (d.provider() != null || MetadataAttribute.fromFunction(c.name()) != null)
                && d.result() instanceof ExprType.ListOf;
    }

    // ---- Shared services --------------------------------------------------------------------------------------

    /** The canonical text of a number: integral values without a fraction, others without trailing zeros. */
    public static String canonicalNumberText(Number aNumber) {
        // Integral boxes print as they are, so Integer 5 gives "5".
        if (aNumber instanceof Long || aNumber instanceof Integer || aNumber instanceof Short
                || aNumber instanceof Byte) {
            return aNumber.toString();
        }
        double d = aNumber.doubleValue();
        if (!Double.isFinite(d)) {
            // NaN and the infinities have no BigDecimal form, so they print as Double.toString,
            // for example "NaN" or "Infinity".
            return Double.toString(d);
        }
        // Going through Double.toString gives the shortest decimal rather than the exact binary
        // expansion, so 0.1 gives "0.1", 2.50 gives "2.5" and 1000.0 gives "1000".
        return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    /** The table a run reads. */
    static IDataTable table(EvalRun aRun) {
        return aRun.ctx().getTable();
    }

    /** The upper-case form used where names are matched in any letter case. */
    static String upper(String aName) {
        // Locale.ROOT keeps the mapping the same whatever the default locale, so a lower-case i
        // always maps to I.
        return aName.toUpperCase(Locale.ROOT);
    }

    // ---- Bind-time checks of the sort readers ----------------------------------------------------------------

    /** Refuses a {@code within=} list of other than one column on a reader that orders one group column. */
    public static void rejectSingleColumnWithinSize(Expr.Call aCall) {
        Expr within = aCall.kwargs().get("within");
        // Only a list literal is checked: within=[A,B] and within=[] are refused, while within=[A]
        // and a plain within=A pass.
        if (within instanceof Expr.Lit l && l.kind() == Expr.LitKind.LIST && ((List<?>) l.value()).size() != 1) {
            throw new ExpressionException(aCall.name() + " within= names one column, the group whose rows it orders"
                    + " — write within=COL, not " + ExpressionPrinter.print(within));
        }
    }

    /** Refuses {@code keep_missings=} without {@code within=}: with no group key it has nothing to keep. */
    public static void rejectKeepMissingsWithoutWithin(Expr.Call aCall) {
        // Only the presence of the two keywords is checked, not their values.
        if (aCall.kwargs().containsKey("keep_missings") && !aCall.kwargs().containsKey("within")) {
            throw new ExpressionException(aCall.name() + " keep_missings= requires within=; with no group key it"
                    + " would have no effect");
        }
    }

    /** Refuses an empty {@code within=[]} on is_sorted_by: the whole dataset is one group without it. */
    public static void rejectIsSortedByWithinSize(Expr.Call aCall) {
        Expr within = aCall.kwargs().get("within");
        // Only an empty list literal is refused; a one-column name or a non-empty list passes.
        if (within instanceof Expr.Lit l && l.kind() == Expr.LitKind.LIST && ((List<?>) l.value()).isEmpty()) {
            throw new ExpressionException(aCall.name() + " within=[] names no group column — leave within= out to"
                    + " order the whole dataset");
        }
    }
}
