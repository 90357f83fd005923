/*
 * Reads CT references from a Trial Summary table and checks how CtSelection picks packages: the
 * run's own list first, else a held TS pin.
 */
package net.ralsania.corej.core.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import net.ralsania.corej.core.exec.StudyTables;
import net.ralsania.datatable.IDataTable;

import org.junit.jupiter.api.Test;

class CtSelectionTest {

    private static final IDataTable TS = StudyTables.table("TS", "TSVCDREF TSVCDVER", "CDISC", "2023-12-15",
            "CDISC CT", "2024-03-29", "MedDRA", "26.0", "CDISC", "2024-02-30");

    @Test
    void theRunsFirstPackagePerRootElseTheNewestHeldTsPin() {
        CtSelection.TrialSummaryEvidence evidence = TrialSummaryCt.read(TS, TrialSummaryCt.SDTMCT_ROOT);
        assertEquals(List.of("sdtmct-2024-03-29", "sdtmct-2023-12-15"),
                evidence.refs().stream().map(CtSelection.TsRef::packageId).toList());
        // The fourth row's day 30 in February is not a valid date, so that reference is listed as
        // ignored; the third row names another dictionary and is not listed.
        assertEquals(List.of("TSVCDREF \"CDISC\", TSVCDVER \"2024-02-30\""), evidence.ignored());

        // With no packages given, the TS reference that is held is chosen.
        assertEquals(List.of("sdtmct-2023-12-15"),
                CtSelection.select("sdtmig", List.of(), TS, Set.of("sdtmct-2023-12-15")));
        // Only the first package per root is kept, so the later sdtmct entry is dropped.
        assertEquals(List.of("sdtmct-2022-12-16", "ddfct-2024-01-01", "define-xmlct-2023-03-31"), CtSelection.select(
                "sdtmig", List.of("sdtmct-2022-12-16", "ddfct-2024-01-01", "define-xmlct-2023-03-31",
                        "sdtmct-2024-09-27"), TS, Set.of()));
    }
}
