// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import org.jspecify.annotations.Nullable;

/**
 * One join key: the column on the record (left) side and the column on the partner (right) side. A left name
 * {@code Q.COL} names a column an earlier merge stage added under the qualifier Q.
 */
public record KeyColumn(String left, String right) {

    /** A key of the same name on both sides; for a qualified {@code Q.COL} the partner side is {@code COL}. */
    public static KeyColumn of(String aName) {
        String qualifier = qualifierOf(aName);
        return new KeyColumn(aName, qualifier == null ? aName : aName.substring(qualifier.length() + 1));
    }

    public static KeyColumn sided(String aLeft, String aRight) {
        return new KeyColumn(aLeft, aRight);
    }

    /** The qualifier of a {@code Q.COL} left name, or null for a bare column. */
    public @Nullable String leftQualifier() {
        return qualifierOf(left);
    }

    private static @Nullable String qualifierOf(String aName) {
        int dot = aName.indexOf('.');
        return dot > 0 && dot < aName.length() - 1 ? aName.substring(0, dot) : null;
    }
}
