// Stand-in for the data-table browser's report model (outside code; see README.md).
package net.ralsania.datatable.report;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/** One finding: the rule, its level and message, the variables, and where a record finding sits. */
@Value
@Builder
public class ValidationFinding {
    String source;
    String ruleId;
    FindingKind kind;
    Severity severity;
    String message;
    @Builder.Default
    List<String> variableNames = List.of();
    /** The 1-based record number, null for a finding that is not about one record. */
    @Nullable Long row;
    @Nullable String usubjid;
    @Nullable String seq;
    /** The variables' values at the finding. */
    @Builder.Default
    Map<String, String> values = Map.of();
}
