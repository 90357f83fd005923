package net.ralsania.corej.core.exec;

import java.util.regex.Pattern;

/**
 * Facts about codelist references as the data gives them.
 */
public final class CodelistAttributes {

    /** "CDISC", "CDISC CT", "CDISC/NCI", ... in any case: the reference names CDISC terminology. */
    private static final Pattern CDISC_CT = Pattern.compile("(?i)\\s*CDISC(?![A-Z0-9]).*");

    private CodelistAttributes() {
    }

    /** Whether a terminology reference (a TSVCDREF value) names CDISC controlled terminology. */
    public static boolean isCdiscCt(String aRef) {
        // matches() needs the whole text to fit; leading whitespace is allowed. "CDISC CT" and
        // "cdisc/nci" match. "CDISCX" fails, because the case-insensitive flag covers the
        // lookahead too.
        return CDISC_CT.matcher(aRef).matches();
    }
}
