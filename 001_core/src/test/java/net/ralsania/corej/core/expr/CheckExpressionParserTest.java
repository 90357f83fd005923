/*
 * Checks the check-expression parser and printer together: printing a parsed tree and parsing the
 * text again must give an equal tree, and printing that gives the same text. Other tests pin the
 * canonical printed form, the tree shapes the parser builds, and the messages it uses to refuse
 * malformed text.
 */
package net.ralsania.corej.core.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.expr.ast.Expr;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CheckExpressionParserTest {

    @ParameterizedTest
    @ValueSource(strings = {
        "NOT (A == 1 Or B != 2) || lower(--TESTCD, n=1, by=[asc(COL), desc(X, nulls=\"last\")]) =~ /^a\\/b(?i)$/",
        "x not in [\"A\", \"B\\\"q\\n\", -4, true] AND define_available() && var_exists(\"X\")",
        "(a + b) * -3 - c / 2.5e1 >= 1e20 and a - (b - c) == (a - b) - c",
        "AE.$matched and $domain == \"AE\" and $b and AE.--SEQ and xxSEQ and *DTC == TS${n}VAL",
        "AESTDTC =~ s/(\\d+)-(?<m>\\d+)/${m}\\/$1/ != \"x\" or not not (f() or g(a == b))"})
    void printThenParseGivesTheSameTreeAndText(String source) {
        // The tree from the raw source must equal the tree from its printed text, and the printed
        // text must come back unchanged from print after parse.
        Expr tree = CheckExpressionParser.parse(source);
        String text = ExpressionPrinter.print(tree);
        assertEquals(tree, CheckExpressionParser.parse(text));
        assertEquals(text, ExpressionPrinter.print(CheckExpressionParser.parse(text)));
    }

    @Test
    void printsCanonicalText() {
        // Keywords come out lowercase, || as or, spacing is normalized, and parentheses are kept
        // only where the grouping needs them.
        assertEquals("not (A == 1 or B != 2) or lower(--TESTCD, n=1, by=[asc(COL), desc(X, nulls=\"last\")])"
            + " =~ /^a\\/b(?i)$/", ExpressionPrinter.print(CheckExpressionParser.parse(
            "NOT(A==1 Or B!=2)||lower( --TESTCD,n = 1,by=[asc(COL),desc(X,nulls=\"last\")])=~/^a\\/b(?i)$/")));
        // x not in becomes not x in, && becomes and, and 1e3 prints as 1000.0. (a - b) - c loses
        // its parentheses because subtraction groups left, while a - (b - c) keeps them.
        assertEquals("not x in [\"A\"] and (a + b) * -3 - c >= 1000.0 and a - (b - c) == a - b - c",
            ExpressionPrinter.print(CheckExpressionParser.parse(
                "x not in [\"A\"] && (a + b) * -3 - c >= 1e3 and a - (b - c) == (a - b) - c")));
    }

    @Test
    void buildsNaryJunctionsOrderedKeywordsListsAndClassifiedNames() {
        // A chain of and and && becomes one And of three parts, with (c) unwrapped.
        Expr.And and = (Expr.And) CheckExpressionParser.parse("a and b && (c)");
        assertEquals(3, and.parts().size());
        Expr.Call call = (Expr.Call) CheckExpressionParser.parse("f(x, zeta=1, alpha=[\"A\", B])");
        // Keyword arguments keep the order they were written in, zeta before alpha, rather than
        // being sorted.
        assertEquals(List.of("zeta", "alpha"), List.copyOf(call.kwargs().keySet()));
        assertEquals(new Expr.Lit(Expr.LitKind.LIST, List.of(new Expr.Lit(Expr.LitKind.STRING, "A"),
            new Expr.Ref("B", OperandKind.COLUMN))), call.kwargs().get("alpha"));
        // Each name alone parses to a Ref whose kind depends on its form. A -- prefix or an xx
        // inside marks a wildcard column, and a dot marks a dotted reference. A $ marks an
        // operation ref, except that $domain is builtin, and a dotted $matched is the matched
        // flag.
        Map<String, OperandKind> kinds = Map.of("AETERM", OperandKind.COLUMN, "--TERM", OperandKind.WILDCARD_COLUMN,
            "AE.AETERM", OperandKind.DOTTED_REF, "$b", OperandKind.OPERATION_REF, "$domain", OperandKind.BUILTIN,
            "AE.$matched", OperandKind.MATCHED_FLAG, "TRTxxP", OperandKind.WILDCARD_COLUMN);
        kinds.forEach((name, kind) -> assertEquals(new Expr.Ref(name, kind), CheckExpressionParser.parse(name)));
    }

    @Test
    void refusesMalformedTextNamingThePosition() {
        // Each message is matched only as a prefix, so the text after it, such as the rest of the
        // position, may vary.
        Map<String, String> refusals = Map.of(
            "a == b == c", "comparisons do not chain — join them with and, or put one in parentheses (at position 7",
            "f(a=1, b)", "a positional argument follows a keyword argument in f(…) — write positional arguments first",
            "A == \"x", "the string is not closed",
            "A =~ /(/", "invalid regular expression /(/",
            "-A", "a minus sign here must begin a number");
        refusals.forEach((source, message) -> {
            var e = assertThrows(ExpressionException.class, () -> CheckExpressionParser.parse(source));
            assertTrue(e.getMessage().startsWith(message), e.getMessage());
        });
    }
}
