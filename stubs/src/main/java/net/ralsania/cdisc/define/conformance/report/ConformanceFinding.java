// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.report;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/** One offending node: the rule, its level and message, and where the node sits in the document. */
@Value
@Builder
public class ConformanceFinding {
    String ruleId;
    Severity severity;
    String message;
    @Nullable String xpath;
    @Nullable Integer line;
    @Nullable Integer column;
    @Nullable String element;
    @Nullable String attribute;
}
