// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The records the relationship dataset relates to each primary record: every domain RELREC relates to the primary's
 * becomes a part of its own, {@code <domain>.<column>}, with one view row per related record.
 */
@Value
@Builder
public class RelrecPartSpec {
    @Builder.Default
    String relrecDataset = "RELREC";
    @Builder.Default
    JoinType joinType = JoinType.INNER;
    /** Checked per related domain when declared; null checks nothing. */
    @Nullable Cardinality cardinality;
    /** Also gives a part to related domains no primary record is related to. */
    boolean includeUnmatchedDomains;
}
