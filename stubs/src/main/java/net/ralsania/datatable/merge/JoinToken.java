// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/** The canonical token a key cell joins as, so that equal keys written differently match. */
public final class JoinToken {

    private JoinToken() {
    }

    /**
     * The text stripped of surrounding blanks; for a numeric key, the plain number without trailing zeros, so "1",
     * "01" and "1.0" all join as "1". Text that is no number keeps its stripped form. Null stays null and blank text
     * is "" (no token).
     */
    public static @Nullable String normalize(@Nullable String aText, boolean aNumeric) {
        if (aText == null) {
            return null;
        }
        String text = aText.strip();
        if (!aNumeric || text.isEmpty()) {
            return text;
        }
        try {
            BigDecimal number = new BigDecimal(text).stripTrailingZeros();
            return number.signum() == 0 ? "0" : number.toPlainString();
        } catch (NumberFormatException ex) {
            return text;
        }
    }
}
