// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The supplemental datasets (SUPPxx) whose qualifiers become columns of their parent, one per QNAM. The keys match a
 * supplemental record to its parent's subject (left: parent column, right: supplemental column); null means USUBJID.
 */
@Value
@Builder
public class SuppMergeSpec {
    List<String> suppDatasets;
    @Nullable List<KeyColumn> keys;
}
