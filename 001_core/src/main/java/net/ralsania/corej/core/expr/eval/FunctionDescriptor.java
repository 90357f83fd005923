package net.ralsania.corej.core.expr.eval;

import java.util.List;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ExprType;

import org.jspecify.annotations.Nullable;

/**
 * A function of the rule language: its parameters, what it answers, how it reads its operands, and its kernel.
 * A kernel ({@code function}) gets its operands evaluated, a name slot as the name it holds; a planner reads the
 * call itself (for operands that are evaluated elsewhere, such as a filter over another dataset).
 *
 * @param kind what the function answers
 * @param aggregate whether it answers one value per dataset (memoised per dataset)
 * @param perRow whether it reads, per row, the columns its operands name
 * @param perVariableMap whether it answers per variable of the dataset
 * @param elementwise whether it maps itself over a list-valued first operand
 * @param provider the metadata it reads, null when it reads only the data
 * @param result the declared result type
 */
public record FunctionDescriptor(String name, List<Parameter> parameters, Kind kind, boolean aggregate,
        boolean perRow, boolean perVariableMap, boolean elementwise, @Nullable Provider provider, ExprType result,
        @Nullable EvalFunction function, @Nullable Planner planner) {

    /** What a function answers: the rows where it holds, or a value per row. */
    public enum Kind {
        PREDICATE, VALUE
    }

    /** The metadata a provider-backed function reads, and the type of metadata it is parameterised by. */
    public record Provider(ProviderKind kind, @Nullable String typeParameter) {
    }

    public enum ProviderKind {
        LIBRARY, DEFINE, TERMINOLOGY, DICTIONARY
    }

    /** Plans a call whose operands the function reads itself; the kernel it answers is applied to no operands. */
    @FunctionalInterface
    public interface Planner {
        EvalFunction plan(Expr.Call aCall);
    }

    public FunctionDescriptor {
        // List.copyOf fixes the parameters once built and refuses a null element.
        parameters = List.copyOf(parameters);
    }

    /** The parameter of the name, null when there is none. */
    public @Nullable Parameter parameter(String aName) {
        // Scans in declaration order, so the first parameter of a name wins.
        for (Parameter p : parameters) {
            if (p.name().equals(aName)) {
                return p;
            }
        }
        return null;
    }

    /** A descriptor of a plain kernel over evaluated operands. */
    public static FunctionDescriptor of(String aName, Kind aKind, ExprType aResult, EvalFunction aFunction,
            Parameter... aParameters) {
        // Every flag starts false and there is no provider; each as… and withProvider call answers
        // a copy with one more set.
        return new FunctionDescriptor(aName, List.of(aParameters), aKind, false, false, false, false, null, aResult,
                aFunction, null);
    }

    /** A descriptor of a function that plans its own call. */
    public static FunctionDescriptor planned(String aName, Kind aKind, ExprType aResult, Planner aPlanner,
            Parameter... aParameters) {
        // No kernel here: the planner answers one for each call.
        return new FunctionDescriptor(aName, List.of(aParameters), aKind, false, false, false, false, null, aResult,
                null, aPlanner);
    }

    /**
     * Each as… method answers a new descriptor with one flag set, keeping the rest, the kernel and
     * the planner.
     */
    public FunctionDescriptor asAggregate() {
        return new FunctionDescriptor(name, parameters, kind, true, perRow, perVariableMap, elementwise, provider,
                result, function, planner);
    }

    public FunctionDescriptor asPerRow() {
        return new FunctionDescriptor(name, parameters, kind, aggregate, true, perVariableMap, elementwise, provider,
                result, function, planner);
    }

    public FunctionDescriptor asPerVariableMap() {
        return new FunctionDescriptor(name, parameters, kind, aggregate, perRow, true, elementwise, provider, result,
                function, planner);
    }

    /** The element-wise form: the kernel is lifted over a list-valued first operand. */
    public FunctionDescriptor asElementwise() {
        // Only a kernel is lifted; a planned function keeps its planner and gains only the flag. A
        // predicate kernel is lifted as a predicate.
        EvalFunction lifted = function == null ? null
                : ElementwiseLift.lift(name, function, kind == Kind.PREDICATE);
        return new FunctionDescriptor(name, parameters, kind, aggregate, perRow, perVariableMap, true, provider,
                result, lifted, planner);
    }

    public FunctionDescriptor withProvider(ProviderKind aKind, @Nullable String aTypeParameter) {
        // Replaces any provider set before.
        return new FunctionDescriptor(name, parameters, kind, aggregate, perRow, perVariableMap, elementwise,
                new Provider(aKind, aTypeParameter), result, function, planner);
    }
}
