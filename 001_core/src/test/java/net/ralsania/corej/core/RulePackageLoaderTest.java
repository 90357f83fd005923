/*
 * Loads rule packages from test resources through RulePackageLoader and checks what a loaded Rule
 * exposes: its ids, description, sensitivity, check levels by severity, condition tree, bindings
 * and Match_Datasets keys. The condition tree is also checked twice more, once printed as a single
 * expression and once written back to JSON with Jackson. A parameterized test writes each bad rule
 * from refusals.json into a temporary package file. Loading that file must then fail with an
 * IOException that names the file and the rule's path.
 */
package net.ralsania.corej.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.CheckToExpr;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.convert.BindingInliner;
import net.ralsania.corej.core.model.CheckConditionAll;
import net.ralsania.corej.core.model.CheckConditionExpression;
import net.ralsania.corej.core.model.CheckConditionNot;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.Sensitivity;
import net.ralsania.datatable.report.Severity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class RulePackageLoaderTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Resolves a file under /rules on the test classpath to a Path; getResource gives null for a
     * missing resource, so the toURI call fails on it.
     */
    private static Path resource(String aName) throws Exception {
        return Path.of(RulePackageLoaderTest.class.getResource("/rules/" + aName).toURI());
    }

    @Test
    void loadsRulesLevelsConditionsBindingsAndMatchDatasets() throws Exception {
        var rules = RulePackageLoader.load(resource("rules-test.json")).getRules();
        // The key sequence is asserted, so the rules map must iterate in a fixed order, here R1
        // then R2.
        assertEquals(List.of("R1", "R2"), List.copyOf(rules.keySet()));
        Rule r1 = rules.get("R1");
        Rule r2 = rules.get("R2");
        assertEquals("CORE-000001", r1.getCore().getId());
        assertEquals("R2", r2.getId());
        // R2 has no core block, so getCore gives null rather than an empty object.
        assertNull(r2.getCore());
        assertEquals("Start date must precede end date", r2.getDescription());
        assertEquals(Sensitivity.RECORD, r1.getSensitivity());

        // Level keys are read in any case; a bare condition is the ERROR level.
        assertEquals(List.of(Severity.ERROR, Severity.WARNING), List.copyOf(r1.effectiveCheckLevels().keySet()));
        assertEquals(List.of(Severity.ERROR), List.copyOf(r2.effectiveCheckLevels().keySet()));
        // R1's ERROR condition is an all whose second member is a not wrapping an expression leaf.
        // The leaf keeps both its source text and its parsed tree, and that tree must equal a
        // fresh parse of the text.
        var all = assertInstanceOf(CheckConditionAll.class, r1.effectiveCheckLevels().get(Severity.ERROR).condition());
        var not = assertInstanceOf(CheckConditionNot.class, all.getConditions().get(1));
        var leaf = assertInstanceOf(CheckConditionExpression.class, not.getCondition());
        assertEquals(CheckExpressionParser.parse(leaf.source()), leaf.expr());
        // Converting and printing flattens the all into and, and the not into a prefix not, giving
        // one canonical line.
        assertEquals("AESEV != \"\" and not upper(AESEV) in [\"MILD\", \"SEVERE\"]",
                ExpressionPrinter.print(CheckToExpr.toExpr(all)));
        // Jackson writes the tree back in the nested all/not/expression form, keeping only the
        // source text of each leaf.
        assertEquals("{\"all\":[{\"expression\":\"AESEV != \\\"\\\"\"},{\"not\":{\"expression\":\"upper(AESEV) in"
                + " [\\\"MILD\\\", \\\"SEVERE\\\"]\"}}]}", MAPPER.writeValueAsString(all));

        // A binding that only names another resolves through it.
        var bound = BindingInliner.compiledExpressions(r1);
        // compiledExpressions keeps the bindings in a fixed order, $sev then $alias.
        assertEquals(List.of("$sev", "$alias"), List.copyOf(bound.keySet()));
        // Resolving a reference to $alias gives an expression equal to the one bound to $sev, so a
        // binding that only names another carries no tree of its own.
        assertEquals(bound.get("$sev"),
                BindingInliner.boundExpression(new Expr.Ref("$alias", OperandKind.OPERATION_REF), bound));

        MatchDataset dm = r1.getMatchDatasets().get(0);
        MatchDataset cm = r1.getMatchDatasets().get(1);
        assertEquals(List.of("USUBJID"), dm.getRightKeys());
        // An entry without a join type reads as absent rather than as some default type.
        assertTrue(net.ralsania.corej.core.model.JoinType.isAbsent(dm.getJoinType()));
        // A null malformedKeyElement means every key element of this entry was well formed.
        assertNull(dm.malformedKeyElement());
        assertEquals(List.of("DM.USUBJID", "AESEQ"), cm.getKeys());
        assertEquals(List.of("USUBJID", "CMSEQ"), cm.getRightKeys());
        // A key written DM.USUBJID carries the qualifier DM, and a bare key's qualifier is null.
        // Arrays.asList is used because List.of refuses null elements.
        assertEquals(Arrays.asList("DM", null), cm.keyQualifiers());
        // The second entry still loads with a malformed element. It is reported as its text 7
        // instead of being refused at load.
        assertEquals("7", cm.malformedKeyElement());
        assertEquals("CMTRT != \"\"", ExpressionPrinter.print(cm.filterExpr()));
        // Supplemental merging is off for R1 and on for R2, so the flag is read per rule.
        assertFalse(r1.isSuppMergeEnabled());
        assertTrue(r2.isSuppMergeEnabled());
    }

    /**
     * Turns each element of the refusals.json array into one case: its expected message text and
     * its rule JSON. The iterate bound stops at the array size.
     */
    static Stream<Arguments> refusals() throws Exception {
        JsonNode cases = MAPPER.readTree(resource("refusals.json").toFile());
        return Stream.iterate(0, i -> i < cases.size(), i -> i + 1)
                .map(i -> Arguments.of(cases.get(i).get("message").asText(), cases.get(i).get("rule")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("refusals")
    void refusesNamingFilePathAndFault(String aMessage, JsonNode aRule, @TempDir Path aDir) throws Exception {
        // Wraps the case's rule as rules.R in a fresh package, so every error path the loader
        // reports begins at rules.R.
        Path file = aDir.resolve("rules-bad.json");
        Files.writeString(file, MAPPER.writeValueAsString(MAPPER.createObjectNode().set("rules",
                MAPPER.createObjectNode().set("R", aRule))));
        var e = assertThrows(java.io.IOException.class, () -> RulePackageLoader.load(file));
        // The message must begin with the file path followed by the JSON path, and must contain
        // the case's text somewhere after that.
        assertTrue(e.getMessage().startsWith(file + ": at rules.R"), e.getMessage());
        assertTrue(e.getMessage().contains(aMessage), e.getMessage());
    }
}
