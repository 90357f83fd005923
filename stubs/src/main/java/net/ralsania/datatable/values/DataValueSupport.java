// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.values;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/** Makes cells from plain objects. */
public final class DataValueSupport {

    private DataValueSupport() {
    }

    /** The cell a column of the type reads where nothing is supplied: a missing value of that type. */
    public static IDataValue defaultForType(DataValueType aType) {
        return new Cell(aType, MissingValue.MIS);
    }

    /**
     * The object as a cell of the type. Null and {@link MissingValue} are missing; text is parsed for the number
     * and boolean types, and text that does not parse is a missing (invalid) cell.
     */
    public static IDataValue getAsDataValue(@Nullable Object aValue, DataValueType aType) {
        if (aValue == null || aValue instanceof MissingValue) {
            return defaultForType(aType);
        }
        try {
            Object value = switch (aType) {
                case LONG -> aValue instanceof Number n ? (Object) n.longValue() : Long.valueOf(aValue.toString().strip());
                case DOUBLE -> aValue instanceof Number n ? (Object) n.doubleValue()
                        : Double.valueOf(aValue.toString().strip());
                case BOOLEAN -> aValue instanceof Boolean b ? b : Boolean.valueOf(aValue.toString().strip());
                case MISSING -> MissingValue.MIS;
                default -> aValue.toString();
            };
            return new Cell(aType, value);
        } catch (NumberFormatException ex) {
            return defaultForType(aType);
        }
    }

    /** The text of a number: integral values without a fraction, others without trailing zeros. */
    public static String numberText(Number aNumber) {
        if (aNumber instanceof Long || aNumber instanceof Integer) {
            return aNumber.toString();
        }
        double d = aNumber.doubleValue();
        if (!Double.isFinite(d)) {
            return Double.toString(d);
        }
        return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    private record Cell(DataValueType type, Object value) implements IDataValue {

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public @Nullable String getValueAsString() {
            return value instanceof MissingValue ? null
                    : value instanceof Number n ? numberText(n) : value.toString();
        }

        @Override
        public DataValueType getType() {
            return type;
        }

        @Override
        public boolean isMissingOrInvalid() {
            return value instanceof MissingValue;
        }

        @Override
        public String toString() {
            String text = getValueAsString();
            return text == null ? value.toString() : text;
        }
    }
}
