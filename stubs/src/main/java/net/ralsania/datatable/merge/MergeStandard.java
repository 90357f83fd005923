// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

/**
 * The standard of the study being merged. SEND data may relate pooled records (POOLID instead of USUBJID), so under
 * {@link #SEND} the subject of supplemental and relationship records is matched on POOLID as well.
 */
public enum MergeStandard {
    SDTM, SEND, ADAM, UNKNOWN
}
