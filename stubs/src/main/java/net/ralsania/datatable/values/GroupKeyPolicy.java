// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.values;

/**
 * How the cells of a grouping key are told apart. Under {@link #FOLD_BLANK_KEYS} rows with a missing or blank key
 * are kept and all blank keys fold into one group; under {@link #DROP_MISSING_KEYS} rows with a missing or empty key
 * are left out.
 */
public enum GroupKeyPolicy {
    FOLD_BLANK_KEYS(true, Blankness.MISSING_OR_WHITESPACE),
    DROP_MISSING_KEYS(false, Blankness.MISSING_OR_EMPTY);

    /** Which texts count as blank key components besides a missing cell. */
    public enum Blankness {
        MISSING_OR_WHITESPACE, MISSING_OR_EMPTY
    }

    /** One present key component and the form it is reported in. */
    public sealed interface KeyPart {

        String reportingForm();

        record Present(String text) implements KeyPart {
            @Override
            public String reportingForm() {
                return text;
            }
        }

        record PresentExactLong(long value) implements KeyPart {
            @Override
            public String reportingForm() {
                return Long.toString(value);
            }
        }

        record PresentNumber(double value) implements KeyPart {
            @Override
            public String reportingForm() {
                return DataValueSupport.numberText(value);
            }
        }
    }

    private final boolean keepMissings;
    private final Blankness blankness;

    GroupKeyPolicy(boolean aKeepMissings, Blankness aBlankness) {
        keepMissings = aKeepMissings;
        blankness = aBlankness;
    }

    /** Whether rows with a blank key stay in the grouping. */
    public boolean keepMissings() {
        return keepMissings;
    }

    public Blankness blankness() {
        return blankness;
    }

    /** Whether the cell is a blank key component under this policy. */
    public boolean isBlankKeyComponent(IDataValue aCell) {
        if (aCell.isMissingOrInvalid()) {
            return true;
        }
        String text = aCell.getValueAsString();
        return text == null || text.isEmpty() || blankness == Blankness.MISSING_OR_WHITESPACE && text.isBlank();
    }

    /** The text identity of a key cell: its text, with every blank component folded to "". */
    public Object textKeyIdentity(IDataValue aCell) {
        if (isBlankKeyComponent(aCell)) {
            return "";
        }
        String text = aCell.getValueAsString();
        return text == null ? "" : text;
    }

    /** Lifts up to 52 bits exactly into the number key domain. */
    public static Double numberKeyIdentity(long aBits) {
        return (double) aBits;
    }
}
