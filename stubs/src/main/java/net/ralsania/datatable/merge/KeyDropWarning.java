// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

/** The text of the warning given when a join key is dropped because only one side carries it. */
public final class KeyDropWarning {

    private KeyDropWarning() {
    }

    /** The key as the user wrote it: its name, or both names when the sides differ. */
    public static String keyText(String aLeft, String aRight) {
        return aLeft.equals(aRight) ? aLeft : aLeft + " = " + aRight;
    }

    /** The warning for a key only {@code aCarrierDataset} carries, dropped from the join with {@code aDataset}. */
    public static String format(String aDataset, String aKeyText, String aCarrierDataset) {
        return "the join key " + aKeyText + " is a column of " + aCarrierDataset + " only, so the join with " + aDataset
                + " runs without it; add the column to both datasets or remove the key";
    }
}
