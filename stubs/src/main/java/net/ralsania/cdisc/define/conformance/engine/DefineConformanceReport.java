// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.engine;

import java.util.List;

import net.ralsania.cdisc.define.conformance.report.ConformanceFinding;
import net.ralsania.cdisc.define.conformance.report.RuleExecution;

/** The result of a run: the findings, and one execution per rule of the corpus. */
public record DefineConformanceReport(List<ConformanceFinding> findings, List<RuleExecution> executions) {
}
