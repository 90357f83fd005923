package net.ralsania.corej.core.expr.eval;

import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/** Makes the cells the evaluator computes. */
public final class DataValues {

    private DataValues() {
    }

    /** A text cell; a null text is a missing text cell. */
    public static IDataValue of(@Nullable String aText) {
        return DataValueSupport.getAsDataValue(aText, DataValueType.STRING);
    }

    /** A missing cell with the given marker. */
    public static IDataValue of(MissingValue aMissing) {
        return DataValueSupport.getAsDataValue(aMissing, DataValueType.MISSING);
    }

    /** A number cell: LONG for an integral type, DOUBLE otherwise. */
    public static IDataValue number(Number aNumber) {
        // Only the boxed integral primitives count as integral. Any other Number, such as a
        // BigDecimal, BigInteger or Float, becomes a DOUBLE cell.
        boolean integral = aNumber instanceof Long || aNumber instanceof Integer || aNumber instanceof Short
                || aNumber instanceof Byte;
        return DataValueSupport.getAsDataValue(aNumber, integral ? DataValueType.LONG : DataValueType.DOUBLE);
    }

    public static IDataValue bool(boolean aValue) {
        return DataValueSupport.getAsDataValue(aValue, DataValueType.BOOLEAN);
    }
}
