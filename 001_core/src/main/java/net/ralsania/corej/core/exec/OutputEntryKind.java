package net.ralsania.corej.core.exec;

import net.ralsania.corej.core.expr.BuiltinRegistry;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.corej.core.expr.typed.StageAChecker;
import net.ralsania.datatable.values.MissingValue;

/**
 * The seven form-output entry kinds: NAME (the {@code variable_name}
 * entry), COLUMN (a source-table column), BINDING (a {@code $}-prefixed
 * binding read), plus the four statically classed metadata/virtual kinds
 * (CHAR, NUM, BOOLEAN, LIST).
 */
public enum OutputEntryKind {
    /** The {@code variable_name} entry. */
    NAME,
    /** A source-table column. */
    COLUMN,
    /** A {@code $}-prefixed binding read. */
    BINDING,
    /** A statically char-typed name. */
    CHAR,
    /** A statically number-typed name. */
    NUM,
    /** A statically boolean-typed name. */
    BOOLEAN,
    /** A statically list-typed name. */
    LIST;

    /** The two columns a form record always carries. */
    public static final String VARIABLE_NAME = "variable_name";
    public static final String VARIABLE_VALUE = "variable_value";

    /** Entry → kind: a {@code $}-prefixed entry is a binding; a name that is
        neither metadata nor virtual is a {@link #COLUMN}; metadata and
        virtual names are classed by their static builtin operand type. */
    public static OutputEntryKind of(String entry) {
        // The $ prefix is tested first, so a binding name is never treated as metadata or as a
        // column.
        if (entry.startsWith("$")) {
            return BINDING;
        }
        // Both record columns are matched before the metadata test, because "variable_name" and
        // "variable_value" start with "variable_" and would otherwise be classed as metadata.
        if (VARIABLE_NAME.equals(entry)) {
            return NAME;
        }
        if (VARIABLE_VALUE.equals(entry)) {
            return COLUMN;
        }
        if (!isMetadataOrVirtual(entry)) {
            return COLUMN;
        }
        // Metadata and virtual names are classed by their static type,
        // regardless of any column of the same name.
        ExprType type = StageAChecker.builtinOperandType(entry);
        if (type == ExprType.Primitive.NUMBER) {
            return NUM;
        }
        if (type == ExprType.Primitive.BOOLEAN) {
            return BOOLEAN;
        }
        if (type instanceof ExprType.ListOf) {
            return LIST;
        }
        // Any static type other than number, boolean or list, including no known type, falls back
        // to CHAR.
        return CHAR;
    }

    /**
     * Is {@code entry} a statically typed metadata/virtual name — an
     * {@linkplain BuiltinRegistry#isBuiltin engine builtin}, a
     * variable-metadata name ({@code variable_*}, {@code library_variable_*},
     * {@code define_variable_*}, {@code define_vlm_*}), or a dataset virtual
     * ({@code record_count}, {@code dataset_*}, {@code library_dataset_*},
     * {@code define_dataset_*})?
     */
    public static boolean isMetadataOrVirtual(String entry) {
        return BuiltinRegistry.isBuiltin(entry)
                || isVariableMetadata(entry)
                || isDatasetVirtual(entry);
    }

    /**
     * The variable-metadata prefixes.
     */
    public static boolean isVariableMetadata(String entry) {
        return entry.startsWith("variable_")
                || entry.startsWith("library_variable_")
                || entry.startsWith("define_variable_")
                || entry.startsWith("define_vlm_");
    }

    /**
     * The dataset-level virtuals — {@code record_count} and the
     * {@code dataset_*}, {@code library_dataset_*} and
     * {@code define_dataset_*} prefixes.
     */
    public static boolean isDatasetVirtual(String entry) {
        return "record_count".equals(entry)
                || entry.startsWith("dataset_")
                || entry.startsWith("library_dataset_")
                || entry.startsWith("define_dataset_");
    }

    /**
     * The static default of a statically classed kind: empty for CHAR, the
     * missing token for NUM, BOOLEAN and LIST. NAME, COLUMN and BINDING have
     * no static default and throw.
     */
    public String defaultValue() {
        return switch (this) {
            case CHAR -> "";
            // These kinds all default to the same missing token; only CHAR defaults to the empty
            // string.
            case NUM, BOOLEAN, LIST -> MissingValue.MIS.toString();
            case NAME, COLUMN, BINDING -> throw new IllegalStateException(
                    this + " has no static default — the table or the binding "
                            + "decides its value");
        };
    }
}
