package net.ralsania.corej.core.expr.eval;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** The two kinds a column's values compare as: numbers, or text (dates and times hold their ISO text). */
public final class ColumnTypeGate {

    public enum Kind {
        NUMERIC, CHARACTER
    }

    private ColumnTypeGate() {
    }

    /** The kind of a column type; null for a type of neither kind (boolean, or an all-missing column). */
    public static @Nullable Kind kindOf(DataValueType aType) {
        // No default, so a new DataValueType constant fails to compile here until it is given a
        // kind.
        return switch (aType) {
            case LONG, DOUBLE -> Kind.NUMERIC;
            case STRING, DATE, DATETIME, TIME -> Kind.CHARACTER;
            case BOOLEAN, MISSING -> null;
        };
    }
}
