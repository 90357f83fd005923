package net.ralsania.corej.core.expr.eval;

import java.util.Objects;

import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The value of one row of a {@link Vector}: a cell read from a column, or a value the evaluator computed (a text,
 * a number, a boolean, or a list of members). A missing value carries its {@link MissingValue} marker.
 */
public final class TypedValue {

    private final DataValueType type;
    /**
     * A missing value always has a null resolved; the missing marker is the only test of
     * missingness.
     */
    private final @Nullable Object resolved;
    private final @Nullable IDataValue sourceCell;
    private final @Nullable MissingValue missing;

    private TypedValue(DataValueType aType, @Nullable Object aResolved, @Nullable IDataValue aSourceCell,
            @Nullable MissingValue aMissing) {
        type = aType;
        resolved = aResolved;
        sourceCell = aSourceCell;
        missing = aMissing;
    }

    /**
     * A computed value of the given type. A null value, a {@link MissingValue} or a missing cell is missing; a cell
     * is taken as the row's cell.
     */
    public static TypedValue resolved(DataValueType aType, @Nullable Object aValue) {
        // A cell is handled first so a missing cell keeps its own marker rather than becoming MIS.
        if (aValue instanceof IDataValue cell) {
            return typedCell(aType, cell);
        }
        if (aValue == null || aValue instanceof MissingValue) {
            // A null becomes MIS; a MissingValue payload keeps its own marker.
            return new TypedValue(aType, null, null, aValue == null ? MissingValue.MIS : (MissingValue) aValue);
        }
        return new TypedValue(aType, aValue, null, null);
    }

    /** A cell read from a column, typed as the column declares. */
    public static TypedValue typedCell(DataValueType aType, IDataValue aCell) {
        MissingValue marker = missingIdentityOf(aCell);
        return new TypedValue(aType, marker != null ? null : aCell.getValue(), aCell, marker);
    }

    /** The missing marker of a cell, or null when the cell holds a value. */
    public static @Nullable MissingValue missingIdentityOf(IDataValue aCell) {
        if (!aCell.isMissingOrInvalid()) {
            return null;
        }
        // An invalid cell whose value is not a marker is treated as missing with the MIS marker.
        return aCell.getValue() instanceof MissingValue marker ? marker : MissingValue.MIS;
    }

    public DataValueType type() {
        return type;
    }

    /** The missing marker, non-null exactly when the value is missing. */
    public @Nullable MissingValue missing() {
        return missing;
    }

    public boolean isMissing() {
        return missing != null;
    }

    /** The value: a cell's content, or the computed payload; null when missing. */
    public @Nullable Object resolved() {
        return resolved;
    }

    /** The cell the value was read from, null for a computed value. */
    public @Nullable IDataValue sourceCell() {
        return sourceCell;
    }

    /** The value as a cell, never null: the source cell, or a cell made from the computed payload. */
    public IDataValue cell() {
        if (sourceCell != null) {
            return sourceCell;
        }
        if (missing != null) {
            return DataValues.of(missing);
        }
        // A present computed value with no source cell must carry a payload.
        Object value = Objects.requireNonNull(resolved);
        if (value instanceof Number n) {
            return DataValues.number(n);
        }
        if (value instanceof Boolean b) {
            return DataValues.bool(b);
        }
        // Other payloads, such as lists, become text cells through toString.
        return DataValues.of(value.toString());
    }

    /** The value as text, null when missing. */
    public @Nullable String text() {
        return missing != null ? null : cell().getValueAsString();
    }

    @Override
    public String toString() {
        return missing != null ? missing.toString() : String.valueOf(resolved);
    }
}
