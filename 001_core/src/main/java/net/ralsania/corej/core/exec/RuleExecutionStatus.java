package net.ralsania.corej.core.exec;

/** What one arm of a rule did on a dataset: ran, or was stopped by a fault of the rule. */
public enum RuleExecutionStatus {
    /** The arm ran its check, whether or not it found anything. */
    EXECUTED,
    /** The arm was stopped by a fault of the rule; its message says why. */
    FAILED
}
