package net.ralsania.corej.core.expr.typed;

/**
 * Category of a Stage B finding.
 *
 * <p>"Armed" flags the kinds that are enforced; the others are recorded only.
 */
public enum StageBErrorKind {

    /** An identifier names a column of the resolved dataset, but no rule wildcard resolves to it. */
    UNRESOLVED_WILDCARD(true),
    /** A filter reference names a column absent from its dataset. */
    FILTER_UNRESOLVABLE(true),
    /** A matched flag cannot be resolved against the prepared dataset. */
    MATCHED_FLAG_UNRESOLVABLE(true),
    /** A comparison between operands of incomparable column types. */
    COLUMN_TYPE_MISMATCH(false),
    /** A date column receives an arithmetic combination with a numeric operand. */
    DATE_CONVERSION_OVER_NUMERIC(false),
    /** A referenced column is not part of the declared dataset shape. */
    ABSENT_COLUMN(false),
    /** The checker itself failed. */
    CHECKER_FAILURE(false);

    /**
     * Fixed per constant at declaration. Only the wildcard, filter and matched-flag resolution
     * kinds are armed; type, date, absent-column and checker-failure findings are recorded only.
     */
    private final boolean armed;

    StageBErrorKind(boolean armed) {
        this.armed = armed;
    }

    /** Whether findings of this kind are enforced. */
    public boolean armed() {
        return armed;
    }
}
