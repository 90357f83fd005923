// Stand-in for the data-table browser's report model (outside code; see README.md).
package net.ralsania.datatable.report;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/** One validated dataset or document and its findings. */
@Value
@Builder
public class ValidationReportMember {
    String domain;
    @Nullable String fileName;
    @Builder.Default
    List<ValidationFinding> findings = List.of();
}
