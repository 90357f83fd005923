// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.report;

/** The level of a conformance rule, most severe first. */
public enum Severity {
    REJECT, ERROR, WARNING
}
