// Stand-in for the data-table browser's report model (outside code; see README.md).
package net.ralsania.datatable.report;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** The result of a validation run: one member per validated dataset or document, and the rules not run. */
@Value
@Builder
public class ValidationReport {
    @Builder.Default
    List<ValidationReportMember> members = List.of();
    @Builder.Default
    List<SkippedRuleEntry> skippedRules = List.of();
}
