package net.ralsania.corej.core.expr.eval;

import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.expr.ast.Expr;

/**
 * A function's kernel. The arguments are indexed by the descriptor's parameters, null for an absent optional
 * one; the answer is a {@link Vector}, or a {@link java.util.BitSet} of the rows where a predicate holds.
 */
public interface EvalFunction {

    Object apply(EvalRun aRun, List<Vector> aArgs);

    /** The kernel with the call's keyword arguments at hand, for kernels that read them as written. */
    default Object apply(EvalRun aRun, List<Vector> aArgs, Map<String, Expr> aKwargs) {
        // The default drops the keyword arguments, so a kernel that needs them as written must
        // override this overload.
        return apply(aRun, aArgs);
    }
}
