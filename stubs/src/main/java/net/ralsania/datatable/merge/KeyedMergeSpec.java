// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.util.BitSet;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A partner dataset joined to the primary on key columns; its columns appear as {@code <qualifier>.<column>}. A
 * type-checked join yields one view row per matching partner record; an unchecked one keeps one row per primary
 * record, reading the first match and flagging the columns the matches disagree on.
 */
@Value
@Builder
public class KeyedMergeSpec {
    String qualifier;
    String dataset;
    @Builder.Default
    List<KeyColumn> keys = List.of();
    @Builder.Default
    JoinType joinType = JoinType.INNER;
    /** Keys compare as text rather than by type. */
    boolean joinAsString;
    /** Missing keys match each other; otherwise a record with a missing key matches nothing. */
    boolean keepMissings;
    boolean typeChecked;
    /** The partner rows that take part, null for all. */
    @Nullable BitSet partnerMask;
    @Builder.Default
    Cardinality cardinality = Cardinality.MANY_TO_MANY;
    /** The partner's own supplemental family, merged onto it as {@code <qualifier>.<QNAM>}. */
    @Nullable SuppMergeSpec supp;
}
