// Stand-in for the data-table browser's report model (outside code; see README.md).
package net.ralsania.datatable.report;

/** What a finding reports. */
public enum FindingKind {
    RULE_VIOLATION
}
