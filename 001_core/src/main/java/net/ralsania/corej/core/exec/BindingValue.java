package net.ralsania.corej.core.exec;

import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.corej.core.model.CompiledBinding;

import org.jspecify.annotations.Nullable;

/**
 * A compiled binding held among a context's variables: evaluated when first read in a context, then kept for the
 * reads that follow in that context.
 */
public final class BindingValue {

    private final CompiledBinding binding;
    private final ExprCompiler.ValuePlan plan;
    /**
     * Compared by identity: an equal but distinct context evaluates anew.
     */
    private @Nullable EvaluationContext evaluatedIn;
    private @Nullable Vector value;

    public BindingValue(CompiledBinding aBinding) {
        binding = aBinding;
        plan = ExprCompiler.value(aBinding.expression());
    }

    public CompiledBinding binding() {
        return binding;
    }

    /** The binding's value over the context's rows. */
    public synchronized @Nullable Vector value(EvaluationContext aCtx) {
        if (evaluatedIn != aCtx) {
            // The run covers every row of the context, from 0 to rowCount.
            value = plan.eval(new EvalRun(aCtx, 0, aCtx.rowCount()));
            evaluatedIn = aCtx;
        }
        return value;
    }

    /** The value a finding reports for the binding. */
    public @Nullable Object reportedHandOver(EvaluationContext aCtx) {
        return value(aCtx);
    }
}
