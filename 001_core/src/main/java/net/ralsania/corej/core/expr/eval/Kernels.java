package net.ralsania.corej.core.expr.eval;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.ralsania.corej.core.exec.Minus;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** What the function families' kernels share: row-wise tests and maps, per-call flags, membership and columns. */
final class Kernels {

    static final ExprType TEXT = ExprType.Primitive.TEXT;
    static final ExprType NUMBER = ExprType.Primitive.NUMBER;
    static final ExprType BOOLEAN = ExprType.Primitive.BOOLEAN;
    static final ExprType ANY = ExprType.Primitive.ANY;
    static final ExprType LIST = new ExprType.ListOf(ANY);

    private Kernels() {
    }

    /** The rows where the test holds of the operand's value; a constant is tested once, an absent one nowhere. */
    static BitSet where(EvalRun aRun, @Nullable Vector aX, Predicate<TypedValue> aTest) {
        int rows = aRun.rowCount();
        BitSet out = new BitSet(rows);
        // A constant is tested once and its verdict spread over every row.
        if (aX instanceof ConstVector c) {
            // set(0, 0) sets nothing, so a false verdict leaves the set empty; a null operand also
            // answers no rows.
            out.set(0, aTest.test(c.value(0)) ? rows : 0);
        } else if (aX != null) {
            for (int r = 0; r < rows; r++) {
                out.set(r, aTest.test(aX.value(r)));
            }
        }
        return out;
    }

    /** The rows where both operands are present and the test holds of them. */
    static BitSet where(EvalRun aRun, Vector aX, Vector aY, BiPredicate<TypedValue, TypedValue> aTest) {
        // A constant second operand is read once and handed to the one-operand form.
        if (aY instanceof ConstVector c) {
            TypedValue y = c.value(0);
            return where(aRun, aX, x -> !x.isMissing() && !y.isMissing() && aTest.test(x, y));
        }
        BitSet out = new BitSet(aRun.rowCount());
        for (int r = 0; r < aRun.rowCount(); r++) {
            TypedValue x = aX.value(r);
            TypedValue y = aY.value(r);
            out.set(r, !x.isMissing() && !y.isMissing() && aTest.test(x, y));
        }
        return out;
    }

    /** The rows of the run where a dataset-level verdict holds: all of them, or none. */
    static BitSet all(EvalRun aRun, boolean aHolds) {
        BitSet out = new BitSet(aRun.rowCount());
        out.set(0, aHolds ? aRun.rowCount() : 0);
        return out;
    }

    /**
     * Per row, the function of the operands' values (null for an absent optional one); missing when a given operand
     * is missing. Constant operands are mapped once.
     */
    static Vector map(EvalRun aRun, List<@Nullable Vector> aArgs, DataValueType aType,
            Function<@Nullable TypedValue[], @Nullable Object> aMap) {
        IntFunction<@Nullable Object> at = r -> {
            @Nullable TypedValue[] values = new TypedValue[aArgs.size()];
            for (int i = 0; i < values.length; i++) {
                Vector arg = aArgs.get(i);
                // An absent optional operand passes as null. A present but missing one makes the
                // row missing without calling the map.
                values[i] = arg == null ? null : arg.value(r);
                if (values[i] != null && values[i].isMissing()) {
                    return null;
                }
            }
            return aMap.apply(values);
        };
        // When every operand is constant the map runs once, on row 0, for all rows. A call with no
        // operands counts as constant.
        boolean constant = aArgs.stream().allMatch(a -> a == null || a instanceof ConstVector);
        return constant ? ConstVector.of(at.apply(0)) : new ComputedVector(aRun.rowCount(), aType, at);
    }

    /** A per-call boolean flag: absent is the default, anything but a boolean is refused. */
    static boolean flag(@Nullable Vector aFlag, int aRows, String aFunction, String aParameter, boolean aDefault) {
        Object v = Minus.rawOperand(aFlag, aRows);
        // A missing flag reads as null and takes the default; a text such as "true" is refused.
        if (v != null && !(v instanceof Boolean)) {
            throw new RuleDefinitionException(aFunction + "(…): argument '" + aParameter
                    + "' takes a boolean (true or false), not the value " + v);
        }
        return v == null ? aDefault : (Boolean) v;
    }

    /** A whole number operand of a text function; a fraction or a negative count is refused. */
    static int count(TypedValue aValue, String aFunction, String aParameter) {
        BigDecimal n = Primitives.numberOf(aValue);
        // A non-number falls back to its text, so the text "3" counts as 3.
        n = n != null ? n : Primitives.parseNumber(String.valueOf(aValue.text()));
        // The scale is taken after trailing zeros are stripped, so 2.0 passes as 2 and 2.5 is
        // refused.
        if (n == null || n.signum() < 0 || n.stripTrailingZeros().scale() > 0) {
            throw new RuleDefinitionException(aFunction + "(…): argument '" + aParameter
                    + "' takes a whole number of characters, not " + aValue);
        }
        // A count beyond the int range is clamped to Integer.MAX_VALUE instead of wrapping.
        return n.min(BigDecimal.valueOf(Integer.MAX_VALUE)).intValue();
    }

    /** The members of a row value: a list's elements, any other present value itself. */
    static List<?> members(TypedValue aValue) {
        return aValue.resolved() instanceof Collection<?> items ? List.copyOf(items) : List.of(aValue);
    }

    /** A membership test over list members by set element, folding case unless case-sensitive. */
    static Predicate<TypedValue> membership(Collection<?> aMembers, boolean aCaseSensitive) {
        // Members pass through setElement before the set is built, the same function probe
        // applies, so both sides compare alike.
        List<Object> elements = aMembers.stream().map(Minus::setElement).toList();
        if (aCaseSensitive) {
            return Primitives.MemberSet.of(elements)::contains;
        }
        return CaseFold.Members.of(CaseFold.foldComponents(elements), true)::contains;
    }

    /** A list member as a value to probe a membership with. */
    static TypedValue probe(Object aMember) {
        return aMember instanceof TypedValue tv ? tv : ElementwiseLift.element(Minus.setElement(aMember),
                DataValueType.STRING);
    }

    /** The column of a name over the run's rows: {@code --} resolved, any letter case, absent reads missing. */
    static Vector column(EvalRun aRun, String aName) {
        // Resolves the name the way a column reference in a rule does.
        return Objects.requireNonNull(Operands.plan(new Expr.Ref(aName, OperandKind.COLUMN)).eval(aRun));
    }

    /** Whether the run's table has the column a name spells. */
    static boolean hasColumn(EvalRun aRun, String aName) {
        // Resolves the name as column does; a negative index means the table has no such column.
        String name = Operands.columnName(new Expr.Ref(aName, OperandKind.COLUMN), aRun.ctx());
        return Operands.columnIndex(aRun.ctx().getTable(), name) >= 0;
    }
}
