/*
 * Exercises SubstitutionReplacement.problem, which returns null when every group reference in a
 * replacement string resolves against the pattern, and otherwise a message describing the fault.
 */
package net.ralsania.corej.core.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SubstitutionReplacementTest {

    /**
     * One named group, day, which is also group 1, and one unnamed group 2, so the pattern defines
     * two groups and $3 or ${month} cannot resolve.
     */
    private static final Pattern PATTERN = Pattern.compile("(?<day>\\d\\d)-(\\d\\d)");

    @Test
    void acceptsGroupsThatExistAndEscapedDollars() {
        // The escaped dollar before 0 must be read as literal text, not as a group reference.
        assertNull(SubstitutionReplacement.problem(PATTERN, "${day}/$2 costs \\$0"));
    }

    @Test
    void namesEachFault() {
        assertEquals("the replacement refers to $3 but the pattern defines 2 groups",
                SubstitutionReplacement.problem(PATTERN, "$3"));
        assertEquals("the replacement refers to ${month} but the pattern defines no group of that name",
                SubstitutionReplacement.problem(PATTERN, "${month}"));
        assertEquals("the replacement's '${' is not closed", SubstitutionReplacement.problem(PATTERN, "${day"));
        assertEquals("the replacement has a bare '$' (write \\$ for a literal dollar)",
                SubstitutionReplacement.problem(PATTERN, "x$"));
        assertEquals("the replacement ends with a dangling backslash", SubstitutionReplacement.problem(PATTERN, "x\\"));
    }
}
