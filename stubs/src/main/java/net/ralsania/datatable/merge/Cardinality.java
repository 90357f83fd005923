// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

/**
 * The declared relationship between the records of a merge's primary (left) and its partner (right). A merge whose
 * data break a declared "one" side is refused.
 */
public enum Cardinality {
    ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

    /** Whether a primary record may match at most one partner record. */
    boolean partnerUnique() {
        return this == ONE_TO_ONE || this == MANY_TO_ONE;
    }

    /** Whether a partner record may be matched by at most one primary record. */
    boolean primaryUnique() {
        return this == ONE_TO_ONE || this == ONE_TO_MANY;
    }
}
