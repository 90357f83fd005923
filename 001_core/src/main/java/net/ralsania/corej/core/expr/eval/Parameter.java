package net.ralsania.corej.core.expr.eval;

import net.ralsania.corej.core.expr.typed.ExprType;

/**
 * One parameter of a function: its name and type, whether it must be given, whether it collects the remaining
 * positional arguments, and whether it takes a column name rather than a value.
 */
public record Parameter(String name, ExprType type, boolean required, boolean collector, boolean nameSlot) {

    public static Parameter required(String aName, ExprType aType) {
        return new Parameter(aName, aType, true, false, false);
    }

    public static Parameter optional(String aName, ExprType aType) {
        return new Parameter(aName, aType, false, false, false);
    }

    /** A required parameter that takes a column name. */
    public static Parameter name(String aName) {
        // A name slot is always required and typed as text.
        return new Parameter(aName, ExprType.Primitive.TEXT, true, false, true);
    }

    /** An optional trailing parameter that takes every further positional argument. */
    public static Parameter collector(String aName, ExprType aType) {
        // It is optional, so a call may give no further arguments at all.
        return new Parameter(aName, aType, false, true, false);
    }
}
