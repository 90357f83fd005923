// Stand-in for the data-table browser's report model (outside code; see README.md).
package net.ralsania.datatable.report;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** The level of a finding, most severe first. */
public enum Severity {
    ERROR, WARNING, NOTICE;

    /**
     * The level a user's choice names, in any letter case: Error, Warning, Notice, and the dialog's Reject (the
     * strictest, ERROR) and Info (everything, NOTICE). Null for blank or unknown text.
     */
    public static @Nullable Severity parseOrNull(@Nullable String aText) {
        if (aText == null) {
            return null;
        }
        return switch (aText.strip().toUpperCase(Locale.ROOT)) {
            case "REJECT", "ERROR" -> ERROR;
            case "WARNING" -> WARNING;
            case "INFO", "NOTICE" -> NOTICE;
            default -> null;
        };
    }
}
