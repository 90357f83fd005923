// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

/** What produced a part of a merged view; the name is stored as the MERGE_KIND metadata of its columns. */
public enum MergeKind {
    /** The head part: the request's primary table. */
    PRIMARY,
    /** A partner joined on key columns. */
    KEYED,
    /** The qualifiers of the primary's supplemental family. */
    SUPP,
    /** A parent joined to a child dataset through IDVAR/IDVARVAL. */
    CHILD,
    /** A domain related to the primary through RELREC. */
    RELREC
}
