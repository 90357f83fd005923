/*
 * Tests the Define-XML check runner with the rules folder chosen through a system property. One
 * test points that property at a stub rule corpus and checks the report: one DEFINE member with
 * one error finding, plus three skipped rules. Another test points the property at a folder that
 * does not exist and checks the IOException message. A third test checks which library locations
 * count as a Define-XML document.
 */
package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefineCheckRunnerTest {

    private static final String RULES_DIR = "corej.define.rules.dir";
    private static final Path DEFINE = Path.of("src/test/resources/define20/define.xml");

    @AfterEach
    void clearRulesDir() {
        // The rules folder is a JVM-wide system property, so it is cleared after each test;
        // otherwise one test's folder would leak into the next.
        System.clearProperty(RULES_DIR);
    }

    /** The shipped corpus over a 2.0 document whose second ItemRef names an undefined ItemDef (a REJECT rule). */
    @Test
    void reportsTheFaultAndTheRulesNotRun() throws IOException {
        // The relative path resolves against the test's working directory, the same as DEFINE.
        System.setProperty(RULES_DIR, "../stubs/define-rules");

        ValidationReport report = new DefineCheckRunner().run(DEFINE);

        ValidationReportMember member = report.getMembers().getFirst();
        assertEquals(1, report.getMembers().size());
        assertEquals("DEFINE", member.getDomain());
        assertEquals("define.xml", member.getFileName());
        ValidationFinding finding = member.getFindings().getFirst();
        assertEquals(1, member.getFindings().size());
        assertEquals("DX0001", finding.getRuleId());
        assertEquals(Severity.ERROR, finding.getSeverity());
        // The expected message is the rule text, then the XPath of the failing ItemOID attribute
        // in brackets, then its line and column in the document.
        assertEquals("ItemRef refers to an ItemDef that is not defined"
                + " [/ODM[1]/Study[1]/MetaDataVersion[1]/ItemGroupDef[1]/ItemRef[2]/@ItemOID] (line 8, column 46)",
                finding.getMessage());
        assertEquals(List.of("ItemRef", "ItemOID"), finding.getVariableNames());
        // Each skipped rule is flattened to "id: reason" and compared as a list, so the order of
        // the report's skipped rules matters.
        assertEquals(List.of("DX0003: Not applicable to the document's Define-XML version",
                "DX0004: Skipped — no controlled-terminology provider configured",
                "DX0005: Skipped — no submission folder available"),
                report.getSkippedRules().stream().map(s -> s.getCoreId() + ": " + s.getReason()).toList());
        assertTrue(report.getSkippedRules().stream().map(SkippedRuleEntry::getDataset).allMatch("DEFINE"::equals));
    }

    @Test
    void aMissingCorpusFailsWithTheSettingToFix() {
        System.setProperty(RULES_DIR, "no-such-define-rules");

        IOException ex = assertThrows(IOException.class, () -> new DefineCheckRunner().run(DEFINE));

        // The message has to name both the missing folder and COREJ_DEFINE_RULES_DIR, so the user
        // can tell which setting to change.
        assertTrue(ex.getMessage().contains("no-such-define-rules does not exist"), ex.getMessage());
        assertTrue(ex.getMessage().contains("COREJ_DEFINE_RULES_DIR"), ex.getMessage());
    }

    @Test
    void aDefineLibraryIsALocalFileNamedDefineXml() {
        // The file name is matched without regard to case, and file: URIs count. An http URL with
        // the right name does not count, and neither does a file with a different name.
        assertTrue(DefineCheckRunner.isDefineLibrary("/data/study/define.xml"));
        assertTrue(DefineCheckRunner.isDefineLibrary("file:///data/study/DEFINE.XML"));
        assertFalse(DefineCheckRunner.isDefineLibrary("http://localhost/study/define.xml"));
        assertFalse(DefineCheckRunner.isDefineLibrary("/data/study/dm.json"));
    }
}
