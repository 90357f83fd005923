package net.ralsania.corej.core.run;

import net.ralsania.datatable.report.ValidationReport;

/** The outcome of a run: its report. */
public record StudyValidationResult(ValidationReport report) {
}
