// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The primary is a child dataset whose rows point at a parent record: the parent dataset is fixed, or named per row by
 * the RDOMAIN column, and the record is the one of the same subject keys whose IDVAR column holds IDVARVAL (a blank
 * IDVAR points at every record of the subject). Parents' columns appear as {@code <parent>.<column>}.
 */
@Value
@Builder
public class ChildMergeSpec {
    @Nullable String parentDataset;
    @Builder.Default
    List<String> subjectKeys = List.of("USUBJID");
    @Builder.Default
    JoinType joinType = JoinType.LEFT;
    /** Checked when declared; null checks nothing. */
    @Nullable Cardinality cardinality;
    @Builder.Default
    String idvarColumn = "IDVAR";
    @Builder.Default
    String idvarvalColumn = "IDVARVAL";
    @Builder.Default
    String rdomainColumn = "RDOMAIN";
}
