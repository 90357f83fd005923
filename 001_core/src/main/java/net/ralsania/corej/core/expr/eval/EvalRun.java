package net.ralsania.corej.core.expr.eval;

import net.ralsania.corej.core.exec.EvaluationContext;

/** One evaluation over {@code rowCount} rows of the context, starting at row {@code offset} of its table. */
public record EvalRun(EvaluationContext ctx, int offset, int rowCount) {
}
