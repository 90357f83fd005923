package net.ralsania.corej.core.expr.eval;

/**
 * Thrown when a column's values do not have a type compatible with the operation reading them.
 */
public final class ColumnTypeMismatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is passed through unchanged.
     */
    public ColumnTypeMismatchException(String message) {
        super(message);
    }
}
