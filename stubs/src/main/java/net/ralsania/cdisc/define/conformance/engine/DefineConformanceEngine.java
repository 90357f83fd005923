// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.cdisc.define.conformance.report.ConformanceFinding;
import net.ralsania.cdisc.define.conformance.report.ExecutionStatus;
import net.ralsania.cdisc.define.conformance.report.RuleExecution;
import net.ralsania.cdisc.define.conformance.rule.ConformanceRule;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs a rule corpus over a define.xml: each rule applicable to the document's Define-XML version and needing
 * nothing this run lacks has its XPath evaluated, and every selected node is a finding.
 */
public final class DefineConformanceEngine {

    private final List<ConformanceRule> rules;

    public DefineConformanceEngine(List<ConformanceRule> aRules) {
        rules = List.copyOf(aRules);
    }

    /**
     * @throws UncheckedIOException when the document cannot be read or parsed
     * @throws IllegalArgumentException when a rule's XPath is not valid
     */
    public DefineConformanceReport validate(DefineConformanceInput aInput) {
        MetaDataVersion mdv;
        try {
            mdv = MetaDataVersion.parse(aInput.getDefineXml());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex.getMessage(), ex);
        }
        String version = mdv.getDefineVersion();
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new Namespaces(mdv.getDefNamespace()));
        List<ConformanceFinding> findings = new ArrayList<>();
        List<RuleExecution> executions = new ArrayList<>();
        for (ConformanceRule rule : rules) {
            ExecutionStatus status = statusOf(rule, version);
            executions.add(new RuleExecution(rule.id(), status));
            if (status != ExecutionStatus.EXECUTED) {
                continue;
            }
            NodeList nodes;
            try {
                nodes = (NodeList) xpath.evaluate(rule.xpath(), mdv.getDocument(), XPathConstants.NODESET);
            } catch (XPathExpressionException ex) {
                throw new IllegalArgumentException("Rule " + rule.id() + " has an XPath that cannot be evaluated: "
                        + rule.xpath(), ex);
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                Node element = node instanceof Attr a ? a.getOwnerElement() : node;
                findings.add(ConformanceFinding.builder().ruleId(rule.id()).severity(rule.severity())
                        .message(rule.message()).xpath(pathOf(node))
                        .line(MetaDataVersion.lineOf(node)).column(MetaDataVersion.columnOf(node))
                        .element(element.getLocalName())
                        .attribute(node instanceof Attr a ? a.getName() : rule.attribute()).build());
            }
        }
        return new DefineConformanceReport(List.copyOf(findings), List.copyOf(executions));
    }

    /** Version first: a rule for another Define-XML version is not applicable whatever it needs. */
    private static ExecutionStatus statusOf(ConformanceRule aRule, @Nullable String aVersion) {
        if (!aRule.defineVersions().isEmpty()
                && aRule.defineVersions().stream().noneMatch(v -> aVersion != null && aVersion.startsWith(v))) {
            return ExecutionStatus.NOT_APPLICABLE_VERSION;
        }
        // This engine is given no CT, submission folder or CDISC Library, so a rule needing one cannot run.
        if (aRule.requires().isEmpty()) {
            return ExecutionStatus.EXECUTED;
        }
        return switch (aRule.requires().getFirst()) {
            case CONTROLLED_TERMINOLOGY -> ExecutionStatus.SKIPPED_MISSING_CT;
            case SUBMISSION_FOLDER -> ExecutionStatus.SKIPPED_MISSING_FOLDER;
            case CDISC_LIBRARY -> ExecutionStatus.SKIPPED_MISSING_LIBRARY;
        };
    }

    /** The node's position as an XPath, e.g. {@code /ODM[1]/Study[1]/MetaDataVersion[1]/ItemRef[3]/@ItemOID}. */
    private static String pathOf(Node aNode) {
        if (aNode instanceof Attr a) {
            return pathOf(a.getOwnerElement()) + "/@" + a.getName();
        }
        StringBuilder path = new StringBuilder();
        for (Node n = aNode; n instanceof Element; n = n.getParentNode()) {
            int index = 1;
            for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                if (s instanceof Element && s.getNodeName().equals(n.getNodeName())) {
                    index++;
                }
            }
            path.insert(0, "/" + n.getNodeName() + "[" + index + "]");
        }
        return path.toString();
    }

    /** The prefixes rules write: odm, def (the document's Define-XML namespace), xlink and arm. */
    private record Namespaces(@Nullable String def) implements NamespaceContext {

        @Override
        public @Nullable String getNamespaceURI(String aPrefix) {
            return switch (aPrefix) {
                case "odm" -> MetaDataVersion.ODM_NS;
                case "def" -> def;
                case "xlink" -> "http://www.w3.org/1999/xlink";
                case "arm" -> "http://www.cdisc.org/ns/arm/v1.0";
                default -> null;
            };
        }

        @Override
        public @Nullable String getPrefix(String aNamespaceUri) {
            return aNamespaceUri.equals(def) ? "def" : MetaDataVersion.ODM_NS.equals(aNamespaceUri) ? "odm" : null;
        }

        @Override
        public Iterator<String> getPrefixes(String aNamespaceUri) {
            String prefix = getPrefix(aNamespaceUri);
            return prefix == null ? Collections.emptyIterator() : List.of(prefix).iterator();
        }
    }
}
