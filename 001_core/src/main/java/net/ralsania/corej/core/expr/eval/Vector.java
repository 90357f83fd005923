package net.ralsania.corej.core.expr.eval;

import net.ralsania.datatable.values.DataValueType;

/** The values of an expression over the rows of an evaluation run, one {@link TypedValue} per row. */
public sealed interface Vector permits ColumnVector, ConstVector, ComputedVector, BoolListVector, ListVector {

    TypedValue value(int aRow);

    /** The type the values are declared with; an all-missing vector declares {@code MISSING}. */
    DataValueType declaredType();

    /**
     * This is value(aRow).isMissing(), so it builds the whole TypedValue just to answer.
     */
    default boolean isMissing(int aRow) {
        return value(aRow).isMissing();
    }
}
