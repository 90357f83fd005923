// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.report;

import lombok.Value;

/** One rule of a run and what became of it. */
@Value
public class RuleExecution {
    String ruleId;
    ExecutionStatus status;
}
