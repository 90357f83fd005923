package net.ralsania.corej.core.expr.typed;

/**
 * One Stage A finding: its category and a context-specific detail message.
 */
public record StageAFinding(StageAErrorKind kind, String message) {

    /**
     * Renders as "KIND: message", for example "ARITY: <message>".
     */
    @Override
    public String toString() {
        return kind + ": " + message;
    }
}
