package net.ralsania.corej.core.expr.typed;

/**
 * Category of a Stage A finding.
 *
 * <p>"Armed" flags the kinds that are enforced; the others are recorded only.
 */
public enum StageAErrorKind {

    /** Call, null, between or operator arity violation. */
    ARITY(true),
    /** A call or wildcard parameter has the wrong kind (literal where a reference is required, or the reverse). */
    PARAMETER_TYPE(true),
    /** A group-level cursor element used where it is not allowed. */
    LEVEL_EXCLUDED_GROUP_CURSOR(true),
    /** Mixed-type lists for IN/NOT_IN. */
    HETEROGENEOUS_LIST(true),
    /** An identifier where a static name is expected. */
    NON_STATIC_NAME(true),
    /** A binding referenced before it is constructed, by its own initializer, or never declared. */
    FORWARD_OR_CYCLIC_BINDING(true),
    /** An operator-call argument reads a cursor binding. */
    OPERATION_READS_CURSOR_BINDING(true),
    /** A comparison or set operation with a list-typed bound operand. */
    COMPARISON_WITH_LIST_BINDING(true),
    /** A binding referenced outside the level where it is legal. */
    METADATA_LEVEL_ILLEGAL(true),
    /** A date-shaped string literal is an operand of a comparison or list membership. */
    MIXED_DATE_STRING_COMPARISON(false),
    /** A per-entry matched flag on an inner join. */
    MATCHED_FLAG_INNER_JOIN(true),
    /** A matched flag that is not a bare identifier. */
    MATCHED_FLAG_INVALID(true),
    /** A dotted name whose qualifier does not resolve to a join-entry dataset. */
    DOTTED_REF_UNDECLARED(false),
    /** A dotted reference to a relrec-entry dataset of a merge. */
    DOTTED_REF_RELREC_ENTRY(true),
    /** The same dataset name is declared more than once across match columns. */
    DUPLICATE_MATCH_DATASET_NAME(true),
    /** A merge filter reads a qualified dotted identifier on its left side. */
    FILTER_LEFT_REFERENCE(true),
    /** A merge filter or matched flag that cannot be used as written. */
    FILTER_INVALID(true),
    /** Unqualified merged column in a merge with more than one dataset. */
    MERGED_COLUMN_UNQUALIFIED(false),
    /** An element with no level and no dedicated signal. */
    UNKNOWN_ELEMENT(false),
    /** A dotted reference whose qualification is left to the resolver. */
    QUALIFIER_CASE(false),
    /** An aggregate reads a repeated-row cursor. */
    AGGREGATE_OVER_REPEATED_ROWS(false),
    /** A quantifier over a post-join identifier. */
    JOINED_QUANTIFIER(true),
    /** {@code fold} without a literal probe argument. */
    FOLD_PROBE_LITERAL_CASE(true),
    /** A set operation whose operand is a non-constant call. */
    COMPUTED_SET_OPERAND(true),
    /** A bare ordering comparison over untagged text. */
    UNTAGGED_TEXT_ORDERING(true),
    /** The checker itself failed. */
    CHECKER_FAILURE(false);

    /**
     * Fixed per constant by the declaration list above, so a kind's enforcement changes only by
     * editing that list. CHECKER_FAILURE and the date, undeclared-dotted, unqualified-column,
     * unknown-element, qualifier and repeated-row kinds are recorded only.
     */
    private final boolean armed;

    StageAErrorKind(boolean armed) {
        this.armed = armed;
    }

    /** Whether findings of this kind are enforced. */
    public boolean armed() {
        return armed;
    }
}
