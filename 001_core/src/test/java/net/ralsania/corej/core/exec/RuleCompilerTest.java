/*
 * Compiles rules from rules-compile.json with RuleCompiler, where a null result means the rule
 * compiled and a string holds the refusal text. Once compiled, a rule carries its check expression
 * per severity, compiled bindings with their evaluation domains, and stage A type findings, which
 * the tests read back. Some tests evaluate the compiled check over StudyTables data or ask
 * FoldCapability which absent columns alone decide it. The last test infers domains directly from
 * parsed checks, without a loaded rule.
 */
package net.ralsania.corej.core.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.RulePackageLoader;
import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.BindingDomains;
import net.ralsania.corej.core.expr.eval.Domain;
import net.ralsania.corej.core.expr.eval.DomainScan;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FoldCapability;
import net.ralsania.corej.core.expr.typed.StageAErrorKind;
import net.ralsania.corej.core.expr.typed.StageAFinding;
import net.ralsania.corej.core.expr.typed.TypeExpectations;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.report.Severity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuleCompilerTest {

    private static Map<String, Rule> rules;

    @BeforeAll
    static void load() throws Exception {
        rules = RulePackageLoader.load(Path.of(RuleCompilerTest.class.getResource("/rules/rules-compile.json").toURI()))
                .getRules();
    }

    @Test
    void aLoadedRuleCompilesAndItsCheckAnswersTheViolatingRows() {
        Rule rule = rules.get("RUN");
        // compile must run first, because the check expression and compiled bindings read below
        // come from it.
        assertNull(RuleCompiler.compile(rule));
        // The plain check expression is the very object held at the ERROR level, not a copy.
        assertSame(rule.getCheckExpr(), rule.getCheckLevelExprs().get(Severity.ERROR));
        // $min answers once for the whole dataset, while the check itself answers per row.
        assertEquals(Domain.BROADCAST, rule.compiledBinding("$min").domain());
        assertEquals(Domain.ROW, rule.getEvaluationDomain());

        // Only row 2, AESEQ 3, is expected to violate, and the outcome depends on the value of
        // $min supplied below.
        IDataTable ae = StudyTables.table("AE", "AESEQ AETERM", "1", "A", "2", "", "3", "C");
        // The binding's compiled form is wrapped in a BindingValue under its name, so evaluation
        // reads $min from the context.
        EvaluationContext ctx = EvaluationContext.builder().table(ae).domainPrefix("AE")
                .variables(Map.of("$min", new BindingValue(rule.compiledBinding("$min")))).build();
        BitSet expected = new BitSet();
        expected.set(2);
        assertEquals(expected, ExprCompiler.evaluateCondition(rule.getCheckExpr(), ctx));
    }

    @Test
    void armedTypeFindingsRefuseTheRuleAndRecordedOnesDoNot() {
        Rule armed = rules.get("ARMED");
        String refusal = RuleCompiler.compile(armed);
        // Armed findings of nine kinds are all recorded on the rule, and compile returns text
        // rather than null.
        assertEquals(Set.of(StageAErrorKind.DUPLICATE_MATCH_DATASET_NAME, StageAErrorKind.MATCHED_FLAG_INNER_JOIN,
                StageAErrorKind.DOTTED_REF_RELREC_ENTRY, StageAErrorKind.COMPARISON_WITH_LIST_BINDING,
                StageAErrorKind.JOINED_QUANTIFIER, StageAErrorKind.HETEROGENEOUS_LIST,
                StageAErrorKind.METADATA_LEVEL_ILLEGAL, StageAErrorKind.ARITY,
                StageAErrorKind.FORWARD_OR_CYCLIC_BINDING),
                Set.copyOf(armed.getStageAFindings().stream().map(StageAFinding::kind).toList()));
        // The refusal joins its findings as kind, where, then message, with the duplicate
        // Match_Datasets name first.
        assertTrue(refusal.startsWith("DUPLICATE_MATCH_DATASET_NAME: Match_Datasets: dm is declared more than once"),
                refusal);
        assertTrue(refusal.contains("FORWARD_OR_CYCLIC_BINDING: binding $a: $b is read before it is declared"),
                refusal);
        assertTrue(refusal.contains("ARITY: Check.ERROR: any(…) takes one argument"), refusal);

        Rule recorded = rules.get("RECORDED");
        // A recorded finding such as DOTTED_REF_UNDECLARED stays on the rule but still lets
        // compile return null.
        assertNull(RuleCompiler.compile(recorded));
        assertEquals(List.of(StageAErrorKind.DOTTED_REF_UNDECLARED),
                recorded.getStageAFindings().stream().map(StageAFinding::kind).toList());
    }

    @Test
    void aDeclaredFoldThatCannotApplyAndStrayKeptColumnsRefuseTheRule() {
        // The refusal joins several reasons: the fold that can never apply comes first, then the
        // Keep_Row_Findings problems, with the empty-entry complaint last.
        String refusal = RuleCompiler.compile(rules.get("FOLDED"));
        // AESEQ:number is required present once its type tag is stripped, so no absent column can decide the check.
        assertTrue(refusal.startsWith("Outcome.Message_Folded is declared but the rule can never fold or collapse"),
                refusal);
        assertTrue(refusal.contains("this rule's Sensitivity is Dataset"), refusal);
        assertTrue(refusal.endsWith("Outcome.Keep_Row_Findings names 'AETERM', which the Check does not read"
                + " (compared as written, -- included) — a column the rule never tests cannot keep its row findings;"
                + " Outcome.Keep_Row_Findings contains an empty entry"), refusal);
    }

    @Test
    void theFoldCensusEvaluatesTheLeavesAbsentColumnsDecideInLeafOrder() {
        Rule rule = rules.get("CENSUS");
        assertNull(RuleCompiler.compile(rule));
        IDataTable ae = StudyTables.table("AE", "AESEQ", "1", "2");
        // censusContext builds an evaluation context over this one-column AE, so ZZ and AA are
        // absent from it.
        FoldCapability.AbsentFoldCensus census =
                FoldCapability.absentTrueCapable(rule, FoldCapability.censusContext(rule, ae, "AE"));
        // Both absent columns read blank, so the check is TRUE through them alone.
        assertTrue(census.capable());
        // Absent columns are listed in the order their leaves occur in the check, ZZ before AA,
        // not sorted.
        assertEquals(List.of("ZZ", "AA"), List.copyOf(census.absentLeafColumns()));
    }

    @Test
    void columnsAndCursorReadsInANumericPositionAreExpectedNumeric() {
        Rule rule = rules.get("NUMERIC");
        // The compile result is not checked here; the call runs so the rule holds the compiled
        // check that forRule and the casts below read.
        RuleCompiler.compile(rule);
        TypeExpectations expectations = TypeExpectations.forRule(rule);
        // --DY is kept as written, with its wildcard prefix, rather than expanded to a domain
        // column.
        assertEquals(Set.of("AESEQ", "--DY"), expectations.numericDefaultColumns());
        // Walks the check as an And whose second part is a binary comparison, taking its left call
        // as the one dynamic site. A change in the rule's shape breaks these casts.
        Expr.Call value = (Expr.Call) ((Expr.Binary) ((Expr.And) rule.getCheckExpr()).parts().get(1)).left();
        assertEquals(Set.of(value), expectations.numericDynamicSites());
        assertEquals(new Domain(true, true), rule.getEvaluationDomain());
    }

    @Test
    void aDatasetAggregateAnswersOnceUnlessGroupedAndGroupReadersAndColrefAnswerPerRow() {
        // Ungrouped dataset aggregates answer once (BROADCAST), while a grouped count, a group
        // reader and colref answer per row (ROW). Each check is inferred against an empty Rule's
        // bindings, and the check text serves as the failure message.
        Map.of("max(AESEQ) == 2", Domain.BROADCAST, "count(distinct(AETERM)) == 4", Domain.BROADCAST,
                "record_count(group=[USUBJID]) == 3", Domain.ROW, "present_on_multiple_rows_within(USUBJID)",
                Domain.ROW, "colref(\"AETERM\") == \"RASH\"", Domain.ROW).forEach((check, domain) -> assertEquals(
                        domain, DomainScan.infer(CheckExpressionParser.parse(check), BindingDomains.forRule(new Rule())),
                        check));
    }
}
