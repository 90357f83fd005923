/*
 * Drives CoreLocalDataTableManager through its CORE check jobs: prefilling the check dialog,
 * offering pickers, running rule packages and extra rule files, narrowing runs, refusing bad
 * settings and loading a dataset entry. Each test gets a fresh temporary directory with the study
 * files copied in, while system properties point the rules, metadata cache and dictionaries at
 * test locations. Findings are compared as ruleId@row:severity strings.
 */
package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.local.LocalDataTableLibraryRef;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CORE check's jobs through the manager, on a study library (AE, CM, define.xml) and a reference one (DM). */
class CoreLocalDataTableManagerTest {

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final Path CORE = Path.of("src/test/resources/core");

    @TempDir
    Path tmp;

    /**
     * JUnit creates an instance per test method by default, so open libraries and stored reports
     * do not carry over between tests.
     */
    private final CoreLocalDataTableManager manager = new CoreLocalDataTableManager();
    private LocalDataTableLibraryRef study;

    @BeforeEach
    void open() throws IOException {
        // The manager's defaults come from these properties; clear removes them after each test so
        // no other test sees these paths.
        System.setProperty("corej.rules.dir", CORE.resolve("rules").toAbsolutePath().toString());
        System.setProperty("corej.metadata.cache.dir", tmp.resolve("cache").toString());
        System.setProperty("corej.dictionaries.dir", tmp.toString());
        Path dir = Files.createDirectories(tmp.resolve("study"));
        for (String file : List.of("ae.json", "cm.json")) {
            Files.copy(CORE.resolve("study").resolve(file), dir.resolve(file));
        }
        // define.xml sits beside the datasets, which is where the dialog finds it.
        Files.copy(Path.of("src/test/resources/define20/define.xml"), dir.resolve("define.xml"));
        study = manager.openLibrary(dir);
        // The reference library is opened too, so it is listed among the other libraries and can
        // be named by its directory name.
        manager.openLibrary(CORE.resolve("reference"));
    }

    @AfterEach
    void clear() {
        List.of("corej.rules.dir", "corej.metadata.cache.dir", "corej.dictionaries.dir").forEach(System::clearProperty);
    }

    /**
     * Starts from the sdtmig-3-2 rule package and puts each Property, value pair on top, so a
     * later pair can replace it; an odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<Property, String> values(Object... aPairs) {
        Map<Property, String> out = new HashMap<>(Map.of(CoreCheckProperties.RULE_PACKAGES, "sdtmig-3-2"));
        for (int i = 0; i < aPairs.length; i += 2) {
            out.put((Property) aPairs[i], (String) aPairs[i + 1]);
        }
        return out;
    }

    /**
     * Picks the first member whose domain equals the dataset name, throwing when none exists.
     */
    private static List<String> findings(ValidationReport aReport, String aDataset) {
        return aReport.getMembers().stream().filter(m -> m.getDomain().equals(aDataset)).findFirst().orElseThrow()
                .getFindings().stream().map(f -> f.getRuleId() + "@" + f.getRow() + ":" + f.getSeverity()).toList();
    }

    @Test
    void theDialogPrefillsFromTheLibraryAndOffersTheOtherLibraries() throws IOException {
        Map<String, Property> props = new HashMap<>();
        manager.getCoreCheckProperties(study).forEach(p -> props.put(p.name(), p));

        assertEquals(CORE.resolve("rules").toAbsolutePath().toString(), props.get("Rules Directory").defaultValue());
        assertEquals("sdtmig-3-2", props.get("Rule Packages").defaultValue());
        assertEquals(tmp.resolve("study/define.xml").toString(), props.get("Define-XML File").defaultValue());
        assertEquals("2.0", props.get("Define-XML Version").defaultValue());
        // The empty choice comes first, followed by the other open library.
        assertEquals(List.of("", "reference"), props.get("Reference Library").allowedValues());
    }

    @Test
    void thePickersOfferRulesPackagesProductsAndDataSets() throws IOException {
        // Only the first option is compared with its label; the rest by value.
        assertEquals(List.of(new LabeledOption("CORE-000001", "[CORE] CORE-000001 - AESEV is given"), "CORE-000002",
                "CORE-000003", "CORE-000004"), manager.getCoreCheckRuleOptions(study, values()).stream()
                        .map(o -> o.value().equals("CORE-000001") ? o : o.value()).toList());
        // The four rules counted in the label are the four offered above.
        assertEquals(List.of(new LabeledOption("sdtmig-3-2", "CDISC \u00b7 sdtmig 3-2 \u2014 4 rules")),
                manager.getCoreCheckPackageOptions(study, values()));
        Path pickles = MetadataCacheSeedServiceTest.writePickles(tmp.resolve("pickles"), "Laboratory Test Results");
        // The base product is offered as implied by the selected package, followed by
        // MetadataCacheSeedServiceTest.AR from the pickle cache.
        assertEquals(List.of(LabeledOption.of(MetadataCacheSeedServiceTest.BASE, MetadataCacheSeedServiceTest.BASE
                + " \u2014 implied (base of sdtmig-3-2)"), LabeledOption.of(MetadataCacheSeedServiceTest.AR)),
                manager.getCoreCheckMetadataProductOptions(study,
                        values(CoreCheckProperties.PICKLE_CACHE_DIR, pickles.toString())));
        assertEquals(List.of(new LabeledOption("AE", "AE - Adverse Events"),
                new LabeledOption("CM", "CM - Concomitant Medications")),
                manager.getCoreCheckTableOptions(study, values()));
    }

    @Test
    void aRunReportsFiringCleanAndSkippedRulesOverTheReferenceLibrary() throws IOException {
        // Records each progress event as type done/total; returning 0 lets the run go on, while
        // the cancel test returns 1.
        List<String> events = new ArrayList<>();
        ValidationReport report = manager.runCoreCheck(study,
                values(CoreCheckProperties.REFERENCE_LIBRARY, "reference", CoreCheckProperties.RULE_THREADS, "2"),
                e -> {
                    events.add(e.type() + " " + e.done() + "/" + e.total());
                    return 0;
                });

        // CORE-000002 holds on no row; CORE-000004 finds the AE subject the reference library's DM lacks.
        assertEquals(List.of("CORE-000001@2:ERROR", "CORE-000001@3:ERROR", "CORE-000004@3:ERROR"),
                findings(report, "AE"));
        // CM yields no finding but still has a member in the report.
        assertEquals(List.of(), findings(report, "CM"));
        // The first finding of the first member is AE's CORE-000001 on row 2.
        ValidationFinding first = report.getMembers().getFirst().getFindings().getFirst();
        assertEquals(List.of("CORE", "AESEV is missing", List.of("AETERM", "AESEV"), "S1-001", "2",
                Map.of("AETERM", "NAUSEA", "AESEV", "")), List.of(first.getSource(), first.getMessage(),
                        first.getVariableNames(), first.getUsubjid(), first.getSeq(), first.getValues()));
        // A rule declared Not Executable is skipped once per dataset, here AE and CM.
        assertEquals(List.of("CORE-000003 AE: the rule is declared Not Executable: Metadata \u2014 needs the"
                + " sponsor's define", "CORE-000003 CM: the rule is declared Not Executable: Metadata \u2014 needs the"
                + " sponsor's define"), report.getSkippedRules().stream()
                        .map(s -> s.getCoreId() + " " + s.getDataset() + ": " + s.getReason()).toList());
        // The done count climbs from 0 to the total of 2.
        assertEquals(List.of("LOADING_STARTED 0/2", "ROW_LOADED 1/2", "ROW_LOADED 2/2"), events);
        // The finished report is stored as the study library's first report.
        assertSame(report, manager.getLibraryReports(study.getLibrary()).getFirst());
    }

    @Test
    void theDataSetFilterTheThresholdAndTheCapNarrowTheRun() throws IOException {
        // Only AE and only CORE-000001 run; lowering the threshold to Info brings in a NOTICE
        // finding on row 1.
        ValidationReport info = manager.runCoreCheck(study, values(CoreCheckProperties.USE_TABLES, "AE",
                CoreCheckProperties.SEVERITY_THRESHOLD, "Info", CoreCheckProperties.USE_RULES, "CORE-000001"), null);
        assertEquals(1, info.getMembers().size());
        assertEquals(List.of("CORE-000001@2:ERROR", "CORE-000001@3:ERROR", "CORE-000001@1:NOTICE"),
                findings(info, "AE"));

        // Without the reference library no AE subject has a DM record; the cap keeps one finding per rule.
        ValidationReport capped = manager.runCoreCheck(study, values(CoreCheckProperties.MAX_ERRORS_PER_RULE, "1",
                CoreCheckProperties.EXCLUDE_RULES, "CORE-000003"), null);
        // With a cap of 1 each rule keeps its first finding, row 2 for CORE-000001.
        assertEquals(List.of("CORE-000001@2:ERROR", "CORE-000004@1:ERROR"), findings(capped, "AE"));
        // Excluding CORE-000003 leaves nothing to skip.
        assertEquals(List.of(), capped.getSkippedRules());
    }

    @Test
    void aRunReadsThePickleCacheGradesBySensitivityAndRunsTheRulesAWildcardRuleGenerates() throws IOException {
        Path dir = Files.createDirectories(tmp.resolve("exposure"));
        // Two subjects; S1-002, row 2, has an empty EXTRT1, both have EXTRT2 equal to B and an
        // empty EXTRT3.
        Files.writeString(dir.resolve("ex.json"), """
                {"name":"EX","columns":[{"name":"USUBJID","dataType":"string"},{"name":"EXTRT1","dataType":"string"},
                {"name":"EXTRT2","dataType":"string"},{"name":"EXTRT3","dataType":"string"}],
                "rows":[["S1-001","A","B",""],["S1-002","","B",""]]}""");
        // W1 generates one rule per EXTRTy column, and max 2 keeps EXTRT1 and EXTRT2; C1 and G1
        // are Dataset-sensitive, so each reports once for the dataset, with row null.
        Path rules = Files.writeString(tmp.resolve("extra.json"), """
                {"rules": {
                  "W1": {"Core": {"Id": "W-1"}, "Expansion": {"source": "dataset", "filter": {"max": 2}},
                    "Check": {"expression": "EXTRTy == \\"\\""},
                    "Outcome": {"Message": "EXTRTy is empty", "Output_Variables": ["EXTRTy"]}},
                  "C1": {"Core": {"Id": "C-1"}, "Sensitivity": "Dataset",
                    "Check": {"expression": "\\"F\\" in codelist_terms(\\"SEX\\")"}},
                  "G1": {"Core": {"Id": "G-1"}, "Sensitivity": "Dataset", "Check": {"expression": "EXTRT2 == \\"B\\""}}}}""");
        LocalDataTableLibraryRef exposure = manager.openLibrary(dir);
        // The three rule ids are separated by newlines; CT_PACKAGES asks for a package that loads
        // only with the pickle cache.
        Map<Property, String> values = values(CoreCheckProperties.RULES_FILES, rules.toString(),
                CoreCheckProperties.USE_RULES, "W-1\nC-1\nG-1", CoreCheckProperties.CT_PACKAGES, "sdtmct-2024-09-27");

        // EXTRT3 is past the filter's bound; without the pickle cache no CT package is loaded, so the codelist rule
        // is skipped; a dataset-level rule reports its rows as one finding.
        ValidationReport noCt = manager.runCoreCheck(exposure, values, null);
        // W-1 fires only for EXTRT1 in row 2, since EXTRT2 is never empty; G-1 holds on both rows
        // and becomes one finding.
        assertEquals(List.of("W-1@2:ERROR", "G-1@null:ERROR"), findings(noCt, "EX"));
        assertEquals(List.of("C-1"), noCt.getSkippedRules().stream().map(s -> s.getCoreId()).toList());
        values.put(CoreCheckProperties.PICKLE_CACHE_DIR, MetadataCacheSeedServiceTest.writePickles(tmp.resolve(
                "pickles"), "Laboratory Test Results").toString());
        // With the pickle cache the CT package loads, C-1 runs, and its check holds, so it
        // reports.
        ValidationReport report = manager.runCoreCheck(exposure, values, null);
        assertEquals(List.of("W-1@2:ERROR", "C-1@null:ERROR", "G-1@null:ERROR"), findings(report, "EX"));
        // The generated rule's message and output variables have y replaced by 1.
        assertEquals(List.of("EXTRT1 is empty", List.of("EXTRT1")), List.of(report.getMembers().getFirst()
                .getFindings().getFirst().getMessage(), report.getMembers().getFirst().getFindings().getFirst()
                        .getVariableNames()));
    }

    @Test
    void aTigUseCaseLeavesOutTheRulesScopedToOtherUseCases() throws IOException {
        // U1 and U2 are scoped to different use cases; both check AESEQ == 1.
        Path rules = Files.writeString(tmp.resolve("tig.json"), """
                {"rules": {
                  "U1": {"Core": {"Id": "U-1"}, "Scope": {"Use_Cases": ["INDH"]},
                    "Check": {"expression": "AESEQ == 1"}},
                  "U2": {"Core": {"Id": "U-2"}, "Scope": {"Use_Cases": ["PROD"]},
                    "Check": {"expression": "AESEQ == 1"}}}}""");
        // Emptying RULE_PACKAGES leaves only the extra file's rules, run on AE alone.
        Map<Property, String> values = values(CoreCheckProperties.RULE_PACKAGES, "", CoreCheckProperties.RULES_FILES,
                rules.toString(), CoreCheckProperties.USE_TABLES, "AE");
        // Without a use case neither rule is left out; each fires on rows 1 and 3.
        assertEquals(List.of("U-1@1:ERROR", "U-1@3:ERROR", "U-2@1:ERROR", "U-2@3:ERROR"),
                findings(manager.runCoreCheck(study, values, null), "AE"));
        // Setting PROD leaves out U-1, which is scoped to INDH.
        values.put(CoreCheckProperties.USE_CASE, "PROD");
        assertEquals(List.of("U-2@1:ERROR", "U-2@3:ERROR"), findings(manager.runCoreCheck(study, values, null), "AE"));
    }

    @Test
    void theRunRefusesWhatItCannotRunAndStopsWhenCancelled() {
        // With no package and no rules file the run has nothing to run.
        assertEquals("Select at least one rule package, or supply an extra rule file.", assertThrows(IOException.class,
                () -> manager.runCoreCheck(study, values(CoreCheckProperties.RULE_PACKAGES, ""), null)).getMessage());
        assertTrue(assertThrows(IOException.class, () -> manager.runCoreCheck(study, values(
                CoreCheckProperties.USE_RULES, "CORE-000001", CoreCheckProperties.EXCLUDE_RULES, "CORE-000002"), null))
                        .getMessage().startsWith("Use Rules and Exclude Rules are mutually exclusive"));
        assertEquals("Reference library not found among open libraries: nowhere", assertThrows(IOException.class,
                () -> manager.runCoreCheck(study, values(CoreCheckProperties.REFERENCE_LIBRARY, "nowhere"), null))
                        .getMessage());
        // A dictionaries directory that does not exist fails the run with an IOException.
        assertTrue(assertThrows(IOException.class, () -> manager.runCoreCheck(study,
                values(CoreCheckProperties.DICTIONARIES_DIR, tmp.resolve("none").toString()), null)).getMessage()
                        .contains("does not exist"));
        // A listener returning 1 cancels the run with InterruptedIOException.
        assertThrows(InterruptedIOException.class, () -> manager.runCoreCheck(study, values(), e -> 1));
        // None of the refused or cancelled runs stored a report.
        assertEquals(List.of(), manager.getLibraryReports(study.getLibrary()));
    }

    @Test
    void aDatasetEntryLoadsItsMemberOnceWithTypedColumnsAndMissingCells() throws IOException {
        // DatasetEntry.of maps each dataset name to a supplier that loads its table.
        Supplier<IDataTable> ae = DatasetEntry.of(manager, study).get("AE");
        IDataTable table = ae.get();

        // Column 2 carries a LONG type, so row 1's cell reads as the long 2.
        assertEquals(DataValueType.LONG, table.getMetaData().getColumn(2).getType());
        assertEquals(2L, table.getDataValue(1, 2).getValue());
        // Row 1's column 4 is a missing cell.
        assertTrue(table.getDataValue(1, 4).isMissingOrInvalid());
        // A second get returns the same instance, so the member is loaded once.
        assertSame(table, ae.get());
    }
}
