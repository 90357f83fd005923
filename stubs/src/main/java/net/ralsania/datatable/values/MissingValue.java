// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.values;

/** The marker of a missing cell. */
public enum MissingValue {
    MIS;

    /** The missing token as text. */
    @Override
    public String toString() {
        return ".";
    }
}
