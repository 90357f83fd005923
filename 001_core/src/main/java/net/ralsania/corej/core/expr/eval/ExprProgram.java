package net.ralsania.corej.core.expr.eval;

import java.util.BitSet;

/** A compiled condition: the plan that answers the rows where it holds. */
public record ExprProgram(BoolPlan root) {

    /** The rows of a run where a condition holds. */
    @FunctionalInterface
    public interface BoolPlan {
        BitSet eval(EvalRun aRun);
    }

    /**
     * Answers the root plan's rows as they are; the program adds no step of its own.
     */
    public BitSet eval(EvalRun aRun) {
        return root.eval(aRun);
    }
}
