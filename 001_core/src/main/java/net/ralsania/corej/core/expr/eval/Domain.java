package net.ralsania.corej.core.expr.eval;

/**
 * Where an expression is evaluated: per row ({@code rowCursor}), per variable of the dataset ({@code varCursor}),
 * or once for the whole dataset (a broadcast, neither cursor).
 */
public record Domain(boolean rowCursor, boolean varCursor) {

    public static final Domain BROADCAST = new Domain(false, false);
    public static final Domain ROW = new Domain(true, false);

    public boolean isBroadcast() {
        return !rowCursor && !varCursor;
    }

    /** The domain of an expression reading both: a cursor either one needs. */
    public Domain join(Domain aOther) {
        // Join is an OR of each cursor, so BROADCAST is its identity and the order of joining does
        // not matter. For example, ROW joined with a variable-cursor domain needs both cursors.
        return new Domain(rowCursor || aOther.rowCursor, varCursor || aOther.varCursor);
    }
}
