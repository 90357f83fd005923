// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/** One merge: the primary and the parts to merge onto it, built by {@link MergedTables#build}. */
@Value
@Builder
public class MergeRequest {
    IDataTable primary;
    /** The primary's domain (RELREC names it); null uses the primary's name. */
    @Nullable String primaryDomain;
    @Builder.Default
    List<KeyedMergeSpec> keyed = List.of();
    @Nullable SuppMergeSpec supp;
    @Nullable ChildMergeSpec child;
    @Nullable RelrecPartSpec relrec;
    DatasetResolver resolver;
    /** Adds to each joined part a column telling whether the row matched. */
    boolean matchedFlags;
    @Builder.Default
    MergeStandard standard = MergeStandard.UNKNOWN;
}
