package net.ralsania.corej.core.expr.eval;

import net.ralsania.corej.core.exec.ColumnTypedAbsence;
import net.ralsania.corej.core.expr.RuleDefinitionException;

/**
 * The cursor reads of a rule evaluated once per variable of the dataset: {@code varname()}, the name of the
 * variable under the cursor, and {@code value()}, its column; a variable the dataset lacks reads the absence its
 * call site types.
 */
final class CursorFunctions {

    private CursorFunctions() {
    }

    static void register() {
        // Both reads answer per variable. Outside a per-variable evaluation either call fails when
        // it is evaluated; it does not fall back to reading a column.
        FunctionRegistry.register(FunctionDescriptor.of("varname", FunctionDescriptor.Kind.VALUE, Kernels.TEXT,
                (run, args) -> ConstVector.of(cursor(run, "varname"))).asPerVariableMap());
        FunctionRegistry.register(FunctionDescriptor.of("value", FunctionDescriptor.Kind.VALUE, Kernels.ANY,
                (run, args) -> {
                    // The cursor name is read first, so a rule not evaluated per variable is
                    // refused before any column lookup.
                    String name = cursor(run, "value");
                    // A variable the dataset lacks reads ABSENT_CURSOR_COLUMN rather than failing.
                    return Kernels.hasColumn(run, name) ? Kernels.column(run, name)
                            : ColumnTypedAbsence.ABSENT_CURSOR_COLUMN;
                }).asPerVariableMap());
    }

    private static String cursor(EvalRun aRun, String aFunction) {
        String name = aRun.ctx().getCursorVariable();
        if (name == null) {
            throw new RuleDefinitionException(aFunction + "() reads the variable under the cursor, but the rule is "
                    + "not evaluated per variable — read a column by its name instead");
        }
        return name;
    }
}
