// Stand-in for the data-table browser's helper library (outside code; see README.md).
package net.ralsania.datatable.help;

import org.jspecify.annotations.Nullable;

/** Small text helpers. */
public final class CDT {

    private CDT() {
    }

    public static boolean isBlankOrNull(@Nullable String aText) {
        return aText == null || aText.isBlank();
    }
}
