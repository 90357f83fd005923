/*
 * Runs the rules of merges.json through MergedCheck against a small study and checks which rows of
 * the validated dataset the merged check holds on. The study links records in several ways: DM by
 * USUBJID, SUPPAE and RELREC by IDVAR and IDVARVAL, and CM through RELREC's shared RELID. baseRows
 * maps each matching merged row back to its base row, so results read as AE or SUPPAE row numbers.
 * Bad Match_Datasets keys must each be refused with their own exception type and message.
 */
package net.ralsania.corej.core.exec;

import static net.ralsania.corej.core.exec.StudyTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.RulePackageLoader;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.MergeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MergedEvaluationTest {

    /**
     * Row 0 is S1 AESEQ 1, row 1 is S1 AESEQ 2, and row 2 is S2 AESEQ 1.
     */
    static final IDataTable AE = table("AE", "USUBJID AESEQ:N AETERM",
            "S1", 1, "HEADACHE",
            "S1", 2, "NAUSEA",
            "S2", 1, "HEADACHE");

    /**
     * SUPPAE points at S1's AESEQ 2 and S2's AESEQ 1. RELREC relates S1's AESEQ 2 to CMSEQ 2 under
     * R1.
     */
    static final StudyTables STUDY = new StudyTables().add(AE)
            .add(table("DM", "USUBJID AGE:N ARMCD", "S1", 70, "A", "S2", 40, "B"))
            .add(table("TA", "TAARMCD ARM", "A", "Arm A"))
            .add(table("SUPPAE", "USUBJID RDOMAIN IDVAR IDVARVAL QNAM QVAL",
                    "S1", "AE", "AESEQ", "2", "AETRTEM", "Y",
                    "S2", "AE", "AESEQ", "1", "AETRTEM", "N"))
            .add(table("CM", "USUBJID CMSEQ:N CMTRT", "S1", 1, "IBUPROFEN", "S1", 2, "ASPIRIN"))
            .add(table("RELREC", "USUBJID RDOMAIN IDVAR IDVARVAL RELID",
                    "S1", "AE", "AESEQ", "2", "R1",
                    "S1", "CM", "CMSEQ", "2", "R1"));

    /**
     * Filled once by load before any test runs, and shared by all of them.
     */
    static Map<String, Rule> rules;

    @BeforeAll
    static void load() throws Exception {
        rules = RulePackageLoader.load(Path.of(MergedEvaluationTest.class.getResource("/rules/merges.json").toURI()))
                .getRules();
    }

    /** The base rows (of the dataset checked) of the merged rows the rule's check holds on. */
    static List<Long> baseRows(String aRule, IDataTable aDataset) {
        // The result's rows index its merged table, not the dataset passed in, so getRealRowIndex
        // maps each back to the base row.
        MergedCheck.Result result = MergedCheck.run(rules.get(aRule), aDataset, STUDY);
        List<Long> out = new ArrayList<>();
        result.rows().stream().forEach(r -> out.add(result.table().getRealRowIndex(r)));
        return out;
    }

    @Test
    void aKeyedJoinReadsThePartnersColumnPerRow() {
        // Only S1's two records pass and S2's row 2 does not, so each AE row read its own DM
        // partner's values.
        assertEquals(List.of(0L, 1L), baseRows("JOIN", AE));
        // A qualified key reads its left column on the earlier entry, its right column on the partner.
        assertEquals(List.of(0L, 1L), baseRows("QUALIFIED", AE));
    }

    @Test
    void supplementalQualifiersReadAsColumns() {
        // Only row 1 is flagged. SUPPAE's first record links to row 1, and its second links to row
        // 2 with a different value.
        assertEquals(List.of(1L), baseRows("SUPP", AE));
    }

    @Test
    void aChildDatasetJoinsItsParentThroughIdvar() {
        // Here SUPPAE is the checked dataset; its row 1 is the S2 record pointing at AESEQ 1.
        assertEquals(List.of(1L), baseRows("CHILD", STUDY.resolve("SUPPAE")));
    }

    @Test
    void relrecRelatesRecordsOfOtherDomains() {
        // Row 1, S1 AESEQ 2, is the only AE record that RELREC relates to a CM record.
        assertEquals(List.of(1L), baseRows("RELREC", AE));
    }

    @Test
    void refusesMalformedDegenerateAndTypeContradictingKeys() {
        // The assignment to MergeException compiles only because the malformed-key exception
        // extends it.
        MergeException malformed = assertThrows(MalformedSidedKeyException.class, () -> baseRows("MALFORMED", AE));
        assertEquals("the Match_Datasets entry DM has the malformed key {\"Left\":\"AESEQ\"} — write a key as a"
                + " column name, or as {\"Left\": \"COL\", \"Right\": \"COL\"} naming one column on each side",
                malformed.getMessage());
        // AESEQ is not a DM column, so the join would pair every record with every other and is
        // refused.
        assertEquals("no key of the Match_Datasets entry DM (AESEQ) is a column of both datasets, so the join would"
                + " pair every record with every record — name a key both datasets carry",
                assertThrows(DegenerateJoinKeyException.class, () -> baseRows("DEGENERATE", AE)).getMessage());
        // AETERM is a string column and AGE a numeric one, so the join is refused unless the rule
        // asks to compare keys as text.
        assertEquals("the Match_Datasets entry DM joins AETERM (Character) to AGE (Numeric): a Numeric and a"
                + " Character key never match — correct the column types or declare Join_Keys_As_String: true to"
                + " compare the keys as text",
                assertThrows(JoinKeyTypeMismatchException.class, () -> baseRows("MISMATCH", AE)).getMessage());
    }
}
