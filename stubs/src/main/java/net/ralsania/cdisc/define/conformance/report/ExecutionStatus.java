// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.report;

/** What became of a rule in a run: executed, or why it was not. */
public enum ExecutionStatus {
    EXECUTED, SKIPPED_MISSING_CT, SKIPPED_MISSING_FOLDER, SKIPPED_MISSING_LIBRARY, NOT_APPLICABLE_VERSION
}
