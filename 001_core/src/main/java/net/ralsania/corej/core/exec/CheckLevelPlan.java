package net.ralsania.corej.core.exec;

import java.util.List;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.Domain;
import net.ralsania.corej.core.model.CheckCondition;
import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/**
 * One level of a compiled check: its severity, the authored condition, its typed check expression, its resolved
 * domain and output variables, and the reason it is skipped, if it is.
 */
public record CheckLevelPlan(
        Severity level,
        CheckCondition condition,
        Expr expr,
        boolean collapsed,
        Domain domain,
        List<String> outputVariables,
        @Nullable String skipReason) {
    public CheckLevelPlan {
        // Copies the list, so the plan stays fixed after the caller changes its own list.
        outputVariables = List.copyOf(outputVariables);
    }
}
