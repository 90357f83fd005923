/*
 * Parses usage restriction text into forms and checks which domains and classes each parse allows,
 * including text the parser does not understand.
 */
package net.ralsania.corej.core.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.ralsania.corej.core.metadata.UsageRestrictions.Form;

import org.junit.jupiter.api.Test;

class UsageRestrictionsTest {

    @Test
    void domainListsAndClassesRestrictUse() {
        var only = UsageRestrictions.parse("AE, CM, and EX domains only");
        assertEquals(Set.of("AE", "CM", "EX"), only.onlyDomains());
        // Domain matching ignores case.
        assertTrue(only.allowsDomain("cm", null));
        assertFalse(only.allowsDomain("LB", null));

        var notClass = UsageRestrictions.parse("Not in Findings class domains; not in DM domain");
        assertEquals(List.of(Form.NOT_IN_CLASS, Form.NOT_IN_DOMAINS), notClass.forms());
        // A Findings About class counts as within the Findings class, while FindingsX does not.
        assertFalse(notClass.allowsDomain("LB", "Findings About"));
        assertTrue(notClass.allowsDomain("LB", "FindingsX"));
        assertFalse(notClass.allowsDomain("DM", null));
    }

    @Test
    void unknownTextRestrictsNothingButIsDisclosed() {
        var odd = UsageRestrictions.parse("AE domain only; whenever the sponsor likes");
        assertTrue(odd.isUnparseable());
        // The readable AE-only clause still applies, so CM is refused while isUnparseable reports
        // the rest.
        assertFalse(odd.allowsDomain("CM", null));
        // Surrounding spaces are ignored.
        assertEquals(List.of(Form.NONE), UsageRestrictions.parse(" None ").forms());
    }
}
