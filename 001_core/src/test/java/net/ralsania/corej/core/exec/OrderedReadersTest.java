/*
 * Checks functions that order the records within a group, reusing GroupReadersTest's AE table and
 * its rows and of helpers. It also checks a record count that follows pointers from a
 * supplemental-style table into the dataset they name.
 */
package net.ralsania.corej.core.exec;

import static net.ralsania.corej.core.exec.GroupReadersTest.of;
import static net.ralsania.corej.core.exec.GroupReadersTest.rows;
import static net.ralsania.corej.core.exec.StudyTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.ListOperandLevel;
import net.ralsania.corej.core.model.Rule;

import org.junit.jupiter.api.Test;

class OrderedReadersTest {

    @Test
    void sortReadersOrderEachGroupByItsKeys() {
        // S1 by start date: AESEQ 2, 1, 3 — the record with AESEQ 1 comes after a greater one.
        assertEquals(of(0), rows("not is_sorted_by(AESEQ, by=AESTDTC, within=USUBJID)"));
        // The last record by AESEQ is AESEQ 3 for S1 (row 2) and the only record of S2 (row 3).
        assertEquals(of(2, 3), rows("is_last_in_group(by=AESEQ, within=USUBJID)"));
        // S1's latest start date, 2024-01-03, is given to all three of its rows. S2's only date is
        // empty, so row 3 does not match.
        assertEquals(of(0, 1, 2), rows("max_date(AESTDTC, group=[USUBJID]) == \"2024-01-03\""));
    }

    @Test
    void sortDescriptorsAreAdmittedInByAndOrderByTheirColumn() {
        // S1's last AESEQ is NAUSEA's; by start date, nulls last, the record with AESEQ 1 follows a greater one.
        String check = "AETERM == group_first(AETERM, group=[USUBJID], by=[desc(AESEQ)])"
                + " or not is_sorted_by(AESEQ, by=[asc(AESTDTC, nulls=\"last\")], within=USUBJID)";
        // A null first refusal means desc, asc and the nulls keyword are admitted as list operands
        // at Check.ERROR.
        assertNull(ListOperandLevel.firstRefusal(CheckExpressionParser.parse(check), new Rule(), "Check.ERROR"));
        // Row 2 is NAUSEA, which is S1's first record by descending AESEQ. Row 0 breaks S1's
        // order. Row 3 is S2's only record and so its own first.
        assertEquals(of(0, 2, 3), rows(check));
    }

    @Test
    void referencedRecordCountCountsThePointedRecords() {
        // SUPPAE's first record points at AESEQ 2 for S1, which exists. The second points at AESEQ
        // 5 for S2, which does not.
        StudyTables study = new StudyTables().add(GroupReadersTest.AE).add(table("SUPPAE",
                "USUBJID RDOMAIN IDVAR IDVARVAL", "S1", "AE", "AESEQ", "2", "S2", "AE", "AESEQ", "5"));
        EvaluationContext ctx = EvaluationContext.builder().table(study.resolve("SUPPAE")).datasetResolver(study)
                .build();
        // Only row 1, whose pointer finds no record, counts zero.
        assertEquals(of(1), ExprCompiler.evaluateCondition(CheckExpressionParser.parse(
                "referenced_record_count(RDOMAIN, IDVARVAL, IDVAR, keys=[USUBJID]) == 0"), ctx));
    }
}
