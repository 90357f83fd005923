/*
 * Runs condition expressions against a four-row in-memory AE table and compares the set of
 * matching row indexes, covering comparisons, text, date and duration, set, quantifier and
 * ordered-list functions. Each check is parsed, then compiled and evaluated by
 * ExprCompiler.evaluateCondition, and refused definitions surface as RuleDefinitionException
 * messages. Row 2 holds most of the missing and empty cells.
 */
package net.ralsania.corej.core.expr.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.junit.jupiter.api.Test;

class FunctionFamiliesTest {

    /** Four AE records; null is a missing cell. */
    private static final EvaluationContext AE = context(
            column("AESEQ", DataValueType.LONG, 1L, 2L, null, 4L),
            column("AETERM", DataValueType.STRING, "Headache", "nausea", null, "HEADACHE sharp"),
            column("AESEV", DataValueType.STRING, "MILD", "mild", "", "SEVERE"),
            column("AESTDTC", DataValueType.STRING, "2020-01-05", "2020-02", "2020-13-01", null),
            column("AEENDTC", DataValueType.STRING, "2020-01-04", "2020-02-30", "2020-03-01T10:00", "2021"),
            column("AEDUR", DataValueType.STRING, "P1D", "-PT2H", "P1.5Y2M", "PT"),
            column("AETOK", DataValueType.STRING, "a;b;c", "b;a", "a;a;b", null));

    private record Column(String name, DataValueType type, Object[] values) {
    }

    private static Column column(String aName, DataValueType aType, Object... aValues) {
        return new Column(aName, aType, aValues);
    }

    /**
     * Gives each column its array position as index, wraps its value array in an IDataTableColumn
     * that casts the row number to int, and converts raw cells to typed values through the
     * declared type.
     */
    private static EvaluationContext context(Column... aColumns) {
        DataTableColumnMeta[] metas = new DataTableColumnMeta[aColumns.length];
        IDataTableColumn[] columns = new IDataTableColumn[aColumns.length];
        for (int i = 0; i < aColumns.length; i++) {
            Column c = aColumns[i];
            metas[i] = DataTableColumnMeta.builder().index(i).name(c.name()).type(c.type()).build();
            columns[i] = new IDataTableColumn() {
                public long getRowCount() { return c.values().length; }
                public Object getValue(long aRow) { return c.values()[(int) aRow]; }
                public IDataValue getDataValue(long aRow) {
                    return DataValueSupport.getAsDataValue(c.values()[(int) aRow], c.type());
                }
            };
        }
        return EvaluationContext.builder().table(new ColumnCachedDataTable(
                DataTableMeta.builder().name("AE").columns(metas).build(), columns)).domainPrefix("AE").build();
    }

    /** The rows where the check holds, as {@code {0, 2}}. */
    private static String rows(String aCheck) {
        return ExprCompiler.evaluateCondition(CheckExpressionParser.parse(aCheck), AE).toString();
    }

    private static String refusal(String aCheck) {
        // Returns the message of the RuleDefinitionException thrown while parsing or evaluating,
        // and fails when none is thrown.
        return assertThrows(RuleDefinitionException.class, () -> rows(aCheck)).getMessage();
    }

    @Test
    void comparisonsAndLogicReadMissingCellsAsEmptyAndUnordered() {
        // Row 2 has no AESEQ, so it is neither above nor below 1; only rows 1 and 3, with values 2
        // and 4, pass.
        assertEquals("{1, 3}", rows("AESEQ > 1"));
        assertEquals("{0, 2}", rows("not AESEQ > 1"));
        assertEquals("{2}", rows("AESEQ == \"\" and AESEV == \"\""));
        // Row 1's lowercase mild fails the equality, but its AESEQ of 2 lets it in through the or.
        assertEquals("{0, 1, 3}", rows("AESEQ >= 2 or AESEV == \"MILD\""));
    }

    @Test
    void textFunctionsMatchCaseSensitivelyUnlessTold() {
        // Headache starts with a capital H and row 3 is all upper case, so a case-sensitive search
        // for head finds nothing.
        assertEquals("{}", rows("contains(AETERM, \"head\")"));
        assertEquals("{0, 3}", rows("contains(AETERM, \"head\", case_sensitive=false)"));
        assertEquals("{0, 3}", rows("starts_with(AETERM, \"HEAD\", case_sensitive=false)"));
        assertEquals("{3}", rows("ends_with(AETERM, \"sharp\")"));
        assertEquals("{1, 3}", rows("contains_any(AETERM, [\"sharp\", \"NAU\"], case_sensitive=false)"));
        assertEquals("{0, 1}", rows("upper(AESEV) == \"MILD\""));
        assertEquals("{0, 3}", rows("len(AETERM) > 7 and prefix(AETERM, 1) == \"H\""));
        assertEquals("{0}", rows("substring(AETERM, 2, 3) == \"ead\" and suffix(AESEV, 2) == \"LD\""));
        assertEquals("{2}", rows("empty(AESEV) and is_missing(AETERM)"));
        assertEquals("{0, 1, 3}", rows("is_integer(AESEQ)"));
        assertEquals("{0}", rows("colref(\"AESEV\") == \"MILD\""));
        // Every clause holds on all rows; the count is 2 even in row 3, where AESTDTC is missing,
        // so values keeps missing cells in its list.
        assertEquals("{0, 1, 2, 3}", rows("var_exists(AETERM) and not var_exists(\"AENOPE\") and ds_exists(\"AE\")"
                + " and var_is_empty(AENOPE) and count(values([AESTDTC, AEENDTC])) == 2"));
        assertTrue(refusal("contains(AETERM, \"a\", case_sensitive=\"no\")").contains("'case_sensitive'"));
        assertTrue(refusal("count(split_by(AETOK, AESEV)) > 1").contains("'separator' takes a string literal"));
    }

    @Test
    void datesAndDurationsFollowIso8601() {
        assertEquals("{0, 1}", rows("is_valid_date(AESTDTC)"));
        assertEquals("{1}", rows("is_partial_date(AESTDTC)"));
        // Row 1 has day 30 in February and row 3 is a year alone; row 2 counts as complete
        // although it also carries a time.
        assertEquals("{0, 2}", rows("is_complete_date(AEENDTC)"));
        assertEquals("{3}", rows("is_partial_date(AEENDTC) and not is_complete_date_part(AEENDTC)"));
        // Row 1 is negative, row 2 has a fractional year followed by months, and row 3 has nothing
        // after its P and T.
        assertEquals("{0}", rows("is_valid_duration(AEDUR)"));
        assertEquals("{0, 1}", rows("is_valid_duration(AEDUR, negative=true)"));
        // The arguments are constants, so every row gets the same answer: a start with a partial
        // end and a duration with an end pass, while an end before its start and two durations
        // fail.
        assertEquals("{0, 1, 2, 3}", rows("is_valid_date(\"2020-01-01/2020-01\") and is_valid_date(\"P1M/2020-03\")"
                + " and not is_valid_date(\"2020-03/2020-02-15\") and not is_valid_date(\"P1D/PT2H\")"));
    }

    @Test
    void setFunctionsReadDatasetLevelListsAndContainsAllJudgesEachRecord() {
        assertEquals("{0, 1, 2, 3}", rows("contains(union([\"x\"], [\"y\", \"x\"], [\"z\"]), \"z\")"
                + " and not contains(minus([\"a\", \"b\"], [\"b\"]), \"b\") and shares_elements_with([\"A\", \"B\"],"
                + " [\"B\"]) and is_ordered_subset_of([\"b\", \"c\"], [\"a\", \"b\", \"c\"])"));
        assertEquals("{}", rows("shares_elements_with([\"A\"], [\"a\"]) or is_ordered_subset_of([\"c\", \"b\"],"
                + " [\"a\", \"b\", \"c\"])"));
        // A bare column is read as the list of its values across the dataset; AESEV holds both
        // MILD and SEVERE, so all rows pass.
        assertEquals("{0, 1, 2, 3}", rows("contains_all(AESEV, [\"MILD\", \"SEVERE\"])"));
        // Row 0's tokens include c, which the first list lacks; rows 1 and 2 use only a and b, and
        // row 3's missing AETOK yields an empty list, which passes.
        assertEquals("{1, 2, 3}", rows("contains_all([\"a\", \"B\"], split_by(AETOK, \";\"), case_sensitive=false)"));
        assertTrue(refusal("union(AESEV, [\"b\"]) == \"x\"").contains("union(…) reads its operand 1 once"));
    }

    @Test
    void quantifiersFoldElementwisePredicatesOverLists() {
        assertEquals("{0}", rows("all(is_valid_date(values([AESTDTC, AEENDTC])))"));
        assertEquals("{2, 3}", rows("any(empty(values([AESTDTC, AESEV])))"));
        // The and binds before the or: none holds only in row 1, whose end date is invalid; all
        // fails since PT is invalid; P2W makes any hold, and AESEQ > 3 limits that clause to row
        // 3.
        assertEquals("{1, 3}", rows("none(is_valid_date(values([AEENDTC]))) or all(is_valid_duration([\"P1D\","
                + " \"PT\"])) or any(is_valid_duration([\"PT\", \"P2W\"])) and AESEQ > 3"));
        assertTrue(refusal("is_valid_date(values([AESTDTC]))").contains("quantify it"));
    }

    @Test
    void orderedListFunctionsReadEachRowsList() {
        // Only rows 0 and 2 start with a; the empty list from row 3's missing AETOK has no such
        // prefix.
        assertEquals("{0, 2}", rows("is_prefix_of([\"a\"], split_by(AETOK, \";\"))"));
        // Row 2's repeated a shows the order must strictly increase, while row 3's empty list
        // passes.
        assertEquals("{0, 3}", rows("is_increasing(split_by(AETOK, \";\"))"));
        assertEquals("{1, 2}", rows("count(collapse_runs(split_by(AETOK, \";\"))) == 2"));
    }
}
