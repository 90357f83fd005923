/*
 * Checks the golden text of the rule language: it must open with the level header line, and
 * headerLevel must read the same level back from that text.
 */
package net.ralsania.corej.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RuleLanguageTest {

    @Test
    void goldenTextCarriesItsLevelAndTheRegistries() {
        String golden = RuleLanguage.goldenText();
        assertTrue(golden.startsWith(RuleLanguage.LEVEL_HEADER + RuleLanguage.LEVEL + "\n"), golden);
        assertEquals(RuleLanguage.LEVEL, RuleLanguage.headerLevel(golden));
        // Each registry entry is searched with the newline before it, so a function signature and
        // a scoped entry must each begin a line of their own.
        assertTrue(golden.contains("\nis_valid_date(x:text) kind=predicate elementwise\n"), golden);
        assertTrue(golden.contains("\nvariable_label scope=variable levels=DATA,DEFINE,LIBRARY"), golden);
    }
}
