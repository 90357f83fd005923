// Stand-in for the data-table browser's property-dialog model (outside code; see README.md).
package net.ralsania.datatable.io;

/** One choice of a picker: the value stored and the label shown. */
public record LabeledOption(String value, String label) {

    public static LabeledOption of(String aValue) {
        return new LabeledOption(aValue, aValue);
    }

    public static LabeledOption of(String aValue, String aLabel) {
        return new LabeledOption(aValue, aLabel);
    }
}
