// Stand-in for the data-table browser's report model (outside code; see README.md).
package net.ralsania.datatable.report;

import lombok.Builder;
import lombok.Value;

/** A rule not run on a dataset, and why. */
@Value
@Builder
public class SkippedRuleEntry {
    String coreId;
    String dataset;
    String reason;
}
