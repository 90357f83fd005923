/*
 * Evaluates check expressions over a four-row AE table and checks which rows each group-reading
 * function flags. The rows helper parses and evaluates a condition with AE as the checked table
 * and STUDY resolving other datasets by name. The of helper builds the expected BitSet.
 * OrderedReadersTest reuses both helpers and AE.
 */
package net.ralsania.corej.core.exec;

import static net.ralsania.corej.core.exec.StudyTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.BitSet;

import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.datatable.IDataTable;

import org.junit.jupiter.api.Test;

class GroupReadersTest {

    /**
     * Rows 0 to 2 belong to S1, and two of them are HEADACHE. Row 3 is S2, with an empty start
     * date.
     */
    static final IDataTable AE = table("AE", "USUBJID AESEQ:N AETERM AESTDTC",
            "S1", 1, "HEADACHE", "2024-01-02",
            "S1", 2, "HEADACHE", "2024-01-01",
            "S1", 3, "NAUSEA", "2024-01-03",
            "S2", 1, "HEADACHE", "");

    static final StudyTables STUDY = new StudyTables().add(AE)
            .add(table("CM", "USUBJID CMSEQ:N CMTRT", "S1", 1, "IBUPROFEN", "S1", 2, "ASPIRIN", "S3", 1, "ASPIRIN"));

    /**
     * Returns the set of AE rows the parsed condition holds on, with AE as the domain prefix.
     */
    static BitSet rows(String aCondition) {
        EvaluationContext ctx = EvaluationContext.builder().table(AE).domainPrefix("AE").datasetResolver(STUDY)
                .build();
        return ExprCompiler.evaluateCondition(CheckExpressionParser.parse(aCondition), ctx);
    }

    static BitSet of(int... aRows) {
        BitSet out = new BitSet();
        for (int r : aRows) {
            out.set(r);
        }
        return out;
    }

    @Test
    void groupReadersJudgeEachRowByItsGroup() {
        // S1's two HEADACHE rows share the key pair, so rows 0 and 1 are not unique. S1 has two
        // distinct terms while S2 has a single record, so only S1's three rows hold multiple
        // values.
        assertEquals(of(0, 1), rows("not is_unique_set([USUBJID, AETERM])"));
        assertEquals(of(0, 1, 2), rows("has_multiple_values_for(AETERM, key=USUBJID)"));
        // The HEADACHE group holds rows 0, 1 and 3. Row 3's date is empty and the others are
        // filled, so all three rows are mixed. NAUSEA's single filled row is not.
        assertEquals(of(0, 1, 3), rows("has_mixed_emptiness_within_group(AESTDTC, group=[AETERM])"));
    }

    @Test
    void recordCountCountsTheRecordsOfTheRowsGroup() {
        // S1 has three records, so its rows 0 to 2 match and S2's row 3 does not.
        assertEquals(of(0, 1, 2), rows("record_count(group=[USUBJID]) == 3"));
        // Over another dataset, a row's group is the records sharing its key; a subject without any counts 0.
        assertEquals(of(3), rows("record_count(domain=CM, group=[USUBJID], filter=(CMTRT == \"ASPIRIN\")) == 0"));
    }

    @Test
    void aGroupOverAnotherDatasetNeedsAMemberOnBothSides() {
        // AETERM is not a CM column, so the group key has no member present on both sides. The
        // call is refused with DegenerateGroupKeyException instead of grouping all of CM.
        assertEquals("record_count group= over 'CM' has no usable key: no member of (AETERM) is present on both"
                + " the validated dataset and 'CM' (AETERM present on one side only). Grouping the whole of CM"
                + " instead would compare every record with the whole dataset. Declare the member in"
                + " Requirements.Variables so a study that lacks it skips instead.",
                assertThrows(DegenerateGroupKeyException.class,
                        () -> rows("record_count(domain=CM, group=[AETERM]) > 0")).getMessage());
    }
}
