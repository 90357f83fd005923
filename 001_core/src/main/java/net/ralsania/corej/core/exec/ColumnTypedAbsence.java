package net.ralsania.corej.core.exec;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The absence marker of a column whose target is absent, typed by the site that reads it: a missing cell at a
 * numeric-expected site, the character default elsewhere.
 */
public final class ColumnTypedAbsence {

    /**
     * Numeric absence is a null constant, read as a missing cell.
     */
    private static final ConstVector NUMERIC = ConstVector.of(null);
    private static final ConstVector CHARACTER = GroupedAggregate.constantCell(
            DataValueType.STRING, DataValueSupport.defaultForType(DataValueType.STRING));

    /** The untyped placeholder for an absent cursor column, typed at the site that reads it. */
    public static final ConstVector ABSENT_CURSOR_COLUMN =
            new ConstVector(null, DataValueType.MISSING, TypedValue.resolved(DataValueType.MISSING, null));

    private ColumnTypedAbsence() {}

    /**
     * Replaces the placeholder with the absence marker typed for {@code site}; every other value, including
     * {@code null}, passes through unchanged.
     */
    public static @Nullable Vector cursorValueAtSite(@Nullable Vector evaluated, EvalRun run, Expr.Call site) {
        return evaluated == ABSENT_CURSOR_COLUMN ? answer(run, site) : evaluated;
    }

    /** Whether {@code site} is one of the run's numeric-expected dynamic sites. */
    static boolean numericSite(EvalRun run, Expr.@Nullable Call site) {
        // A null site is never numeric, so it gets the character default.
        return site != null && run.ctx().getNumericExpectedDynamicSites().contains(site);
    }

    /** The absence marker for {@code site}: a missing cell when numeric, else the character default. */
    public static ConstVector answer(EvalRun run, Expr.@Nullable Call site) {
        return numericSite(run, site) ? NUMERIC : CHARACTER;
    }
}
