package net.ralsania.corej.core.expr.typed;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.TokenType;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.DomainScan;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.NameSlots;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * What a rule's expressions expect of the columns they read as numbers: the columns read in a numeric position
 * (arithmetic, an ordering or equality against a number, a number parameter), whose absence then reads as a missing
 * number rather than the character default, and the cursor reads ({@code value()}) in such a position.
 *
 * @param numericDefaultColumns the columns, as written
 * @param numericDynamicSites the {@code value()} call sites, compared by identity
 */
public record TypeExpectations(Set<String> numericDefaultColumns, Set<Expr.Call> numericDynamicSites) {

    /** The expectations of the rule's bindings, Check (compiled, else as written) and Precondition. */
    public static TypeExpectations forRule(Rule aRule) {
        Set<String> columns = new LinkedHashSet<>();
        // An identity set, so two textually equal value() calls at different places are kept as
        // two sites.
        Set<Expr.Call> sites = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Expr root : StageAChecker.roots(aRule).values()) {
            scan(root, false, columns, sites);
        }
        return new TypeExpectations(Collections.unmodifiableSet(columns), Collections.unmodifiableSet(sites));
    }

    private static void scan(Expr aExpr, boolean aNumeric, Set<String> aColumns, Set<Expr.Call> aSites) {
        switch (aExpr) {
            case Expr.Ref r -> {
                if (aNumeric && NameSlots.isColumnShapedRef(r)) {
                    aColumns.add(r.name());
                }
            }
            case Expr.Binary b -> {
                boolean numeric = switch (b.op()) {
                    case PLUS, MINUS, STAR, SLASH -> true;
                    // Equality and ordering are numeric only when one side looks like a number:
                    // AGE > 18 records AGE, AGE == OTHER records nothing.
                    case EQEQ, NEQ, LT, GT, LE, GE -> isNumber(b.left()) || isNumber(b.right());
                    default -> false;
                };
                // in makes only its left side numeric, and only against a non-empty list of number
                // literals.
                boolean inNumbers = b.op() == TokenType.IN && isNumberList(b.right());
                scan(b.left(), numeric || inNumbers, aColumns, aSites);
                scan(b.right(), numeric, aColumns, aSites);
            }
            case Expr.Call c -> call(c, aNumeric, aColumns, aSites);
            // Any other node (and, or, not, a literal) scans its operands as not numeric.
            default -> DomainScan.operands(aExpr).forEach(o -> scan(o, false, aColumns, aSites));
        }
    }

    private static void call(Expr.Call aCall, boolean aNumeric, Set<String> aColumns, Set<Expr.Call> aSites) {
        // Only a bare value() is a cursor read; its sites are recorded only in a numeric position.
        if ("value".equals(aCall.name()) && aCall.args().isEmpty() && aCall.kwargs().isEmpty()) {
            if (aNumeric) {
                aSites.add(aCall);
            }
            return;
        }
        // An operand is numeric where the function declares a number parameter; names are not values.
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        for (int i = 0; i < aCall.args().size(); i++) {
            // For an unknown function no operand counts as numeric.
            Parameter p = d == null ? null : NameSlots.parameterAt(d, i);
            scan(aCall.args().get(i), isNumberParameter(p), aColumns, aSites);
        }
        for (Map.Entry<String, Expr> kw : aCall.kwargs().entrySet()) {
            scan(kw.getValue(), isNumberParameter(d == null ? null : d.parameter(kw.getKey())), aColumns, aSites);
        }
    }

    private static boolean isNumberParameter(@Nullable Parameter aParameter) {
        // A name slot holds a name, not a value, so it never makes its operand numeric.
        return aParameter != null && !NameSlots.isNameSlot(aParameter) && aParameter.type() == ExprType.Primitive.NUMBER;
    }

    /** Whether the operand is a number by its shape: a number literal, arithmetic, or a call declared to answer one. */
    private static boolean isNumber(Expr aExpr) {
        return switch (aExpr) {
            case Expr.Lit l -> l.kind() == Expr.LitKind.NUMBER;
            case Expr.Binary b -> switch (b.op()) {
                case PLUS, MINUS, STAR, SLASH -> true;
                default -> false;
            };
            case Expr.Call c -> ElementTable.resultType(c.name()) == ExprType.Primitive.NUMBER;
            default -> false;
        };
    }

    private static boolean isNumberList(Expr aExpr) {
        return aExpr instanceof Expr.Lit l && l.kind() == Expr.LitKind.LIST && l.value() instanceof List<?> items
                && !items.isEmpty() && items.stream().allMatch(i -> i instanceof Expr.Lit m
                        && m.kind() == Expr.LitKind.NUMBER);
    }
}
