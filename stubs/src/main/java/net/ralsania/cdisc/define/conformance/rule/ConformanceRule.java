// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.rule;

import java.util.List;

import net.ralsania.cdisc.define.conformance.report.Severity;

import org.jspecify.annotations.Nullable;

/**
 * A rule of the corpus, read from JSON: the Define-XML versions it applies to (prefixes of def:DefineVersion; none
 * means all), what it needs besides the document, and an XPath (prefixes odm, def, xlink, arm) selecting the
 * offending elements or attributes; {@code attribute} names the attribute to report when an element is selected.
 */
public record ConformanceRule(String id, Severity severity, String message, @Nullable List<String> defineVersions,
        @Nullable List<Need> requires, String xpath, @Nullable String attribute) {

    /** What a rule may need besides the document. */
    public enum Need {
        CONTROLLED_TERMINOLOGY, SUBMISSION_FOLDER, CDISC_LIBRARY
    }

    public ConformanceRule {
        defineVersions = defineVersions == null ? List.of() : List.copyOf(defineVersions);
        requires = requires == null ? List.of() : List.copyOf(requires);
    }
}
