package net.ralsania.corej.core.expr.eval;

import java.util.Collection;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** A vector computed per row, each row computed once and kept. */
public final class ComputedVector implements Vector {

    private final int rowCount;
    private final DataValueType type;
    private final IntFunction<TypedValue> valueAt;
    /**
     * A null slot is a row not computed yet.
     */
    private final @Nullable TypedValue[] rows;

    /**
     * Rows from a raw value per row: a cell is the row's cell, null or a missing marker is missing, anything else
     * a computed value of the declared type.
     */
    public ComputedVector(int aRowCount, DataValueType aType, IntFunction<@Nullable Object> aRawAt) {
        this(aRowCount, aType, aRawAt, true);
    }

    private ComputedVector(int aRowCount, DataValueType aType, IntFunction<@Nullable Object> aRawAt, boolean aRaw) {
        rowCount = aRowCount;
        type = aType;
        // The raw path types the value through TypedValue.resolved; the carried path expects a
        // TypedValue already.
        valueAt = aRaw ? row -> TypedValue.resolved(aType, aRawAt.apply(row)) : row -> (TypedValue) aRawAt.apply(row);
        rows = new TypedValue[aRowCount];
    }

    /** Rows whose typed values are computed by the function. */
    public static ComputedVector carried(int aRowCount, DataValueType aType, IntFunction<TypedValue> aValueAt) {
        return new ComputedVector(aRowCount, aType, aValueAt::apply, false);
    }

    /** Row {@code i} reads row {@code aRowOf(i)} of the source. */
    public static ComputedVector remapped(Vector aSource, int aRowCount, IntUnaryOperator aRowOf) {
        return carried(aRowCount, aSource.declaredType(), i -> aSource.value(aRowOf.applyAsInt(i)));
    }

    public int rowCount() {
        return rowCount;
    }

    @Override
    public TypedValue value(int aRow) {
        TypedValue v = rows[aRow];
        // A function that gives null for a row is called again on every read of that row.
        if (v == null) {
            v = valueAt.apply(aRow);
            rows[aRow] = v;
        }
        return v;
    }

    @Override
    public DataValueType declaredType() {
        return type;
    }

    /** The bytes held: the row slots, and a rough share per computed row. */
    public long estimatedBytes() {
        // Example: 1000 rows with 10 plain values computed is 16 + 8000 + 400 = 8416 bytes.
        long bytes = 16L + 8L * rows.length;
        for (TypedValue v : rows) {
            if (v != null) {
                // A row holding a 3-element collection counts 48 + 24 * 3 = 120 bytes.
                bytes += v.resolved() instanceof Collection<?> c ? 48L + 24L * c.size() : 40L;
            }
        }
        return bytes;
    }
}
