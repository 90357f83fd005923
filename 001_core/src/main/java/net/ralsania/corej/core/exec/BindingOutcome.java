package net.ralsania.corej.core.exec;

import org.jspecify.annotations.Nullable;

/** One bound variable and what its arm did, carried by {@code BindingLedger}. */
public record BindingOutcome(
        String variable, RuleExecutionStatus status, @Nullable String message, long violationCount) {

    /** An arm that fired, whether or not its check found anything. */
    public static BindingOutcome fired(String variable, long violationCount) {
        // Fired arms carry no message, even when the violation count is zero.
        return new BindingOutcome(variable, RuleExecutionStatus.EXECUTED, null, violationCount);
    }
}
