// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.util.Locale;

/** How primary records without a partner record are treated: kept with unsupplied cells (LEFT) or dropped (INNER). */
public enum JoinType {
    LEFT, INNER;

    /** The join type of a rule's text ("left" or "inner", any case). */
    public static JoinType parse(String aText) {
        return switch (aText.strip().toLowerCase(Locale.ROOT)) {
            case "left" -> LEFT;
            case "inner" -> INNER;
            default -> throw new MergeException("unknown join type '" + aText + "': set Join_Type to inner or left");
        };
    }
}
