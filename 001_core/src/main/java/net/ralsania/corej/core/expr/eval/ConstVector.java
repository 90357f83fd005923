package net.ralsania.corej.core.expr.eval;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.ralsania.corej.core.exec.ListValueGuard;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** One value for every row. */
public final class ConstVector implements Vector {

    private final @Nullable Object value;
    private final DataValueType declaredType;
    /**
     * The same TypedValue is returned for every row.
     */
    private final TypedValue rowValue;

    public ConstVector(@Nullable Object aValue, DataValueType aDeclaredType, TypedValue aRowValue) {
        value = aValue;
        declaredType = aDeclaredType;
        rowValue = aRowValue;
    }

    /** A constant of the value's own type; null is a missing value. A list constant is held as an immutable list. */
    public static ConstVector of(@Nullable Object aValue) {
        // A set or other collection becomes an immutable list in its iteration order; List.copyOf
        // refuses a null element.
        Object held = aValue instanceof Collection<?> items ? List.copyOf(items) : aValue;
        DataValueType type = typeOf(held);
        return new ConstVector(held, type, TypedValue.resolved(type, held));
    }

    /** A list constant, refusing a null element with a message naming its producer. */
    public static ConstVector of(Object aValue, Supplier<String> aProducer) {
        if (aValue instanceof Collection<?> items) {
            // Checked before copying, so a null element is refused with the producer's name rather
            // than by List.copyOf.
            ListValueGuard.requireNoNullElement(items, aProducer);
        }
        return of(aValue);
    }

    private static DataValueType typeOf(@Nullable Object aValue) {
        return switch (aValue) {
            case null -> DataValueType.MISSING;
            case Long l -> DataValueType.LONG;
            // An Integer is typed LONG but held as the Integer it is.
            case Integer i -> DataValueType.LONG;
            case Number n -> DataValueType.DOUBLE;
            case Boolean b -> DataValueType.BOOLEAN;
            // Any other object, a list or a date among them, is typed STRING.
            default -> DataValueType.STRING;
        };
    }

    /** The raw constant. */
    public @Nullable Object value() {
        return value;
    }

    /** The constant as a plain member, or a list of members. */
    public @Nullable Object memberValue() {
        return value;
    }

    @Override
    public TypedValue value(int aRow) {
        return rowValue;
    }

    @Override
    public DataValueType declaredType() {
        return declaredType;
    }
}
