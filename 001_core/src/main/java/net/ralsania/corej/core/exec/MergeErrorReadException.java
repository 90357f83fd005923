package net.ralsania.corej.core.exec;

/**
 * Thrown when a rule condition reads a merge cell carrying an error flag.
 */
public final class MergeErrorReadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message text comes from MergedEvaluation.flagMessage, so it matches that wording.
     */
    public MergeErrorReadException(String column, String flag) {
        super(MergedEvaluation.flagMessage(column, flag));
    }
}
