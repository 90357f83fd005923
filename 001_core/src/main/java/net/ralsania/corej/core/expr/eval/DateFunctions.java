/*
 * Registers five string checks as element-wise predicate functions. Each answers the rows whose
 * first operand is a non-missing text that passes its check. The four date checks share the
 * one-parameter shape built by date. is_valid_duration adds an optional negative flag, read once
 * per run before the rows are tested.
 */
package net.ralsania.corej.core.expr.eval;

import static net.ralsania.corej.core.expr.eval.Kernels.BOOLEAN;
import static net.ralsania.corej.core.expr.eval.Kernels.TEXT;
import static net.ralsania.corej.core.expr.eval.Parameter.optional;
import static net.ralsania.corej.core.expr.eval.Parameter.required;

import java.util.function.Predicate;

import net.ralsania.corej.core.exec.ScalarSemantics;

/**
 * The ISO 8601 date and duration predicates, element-wise over their first operand: a missing value is neither a
 * valid date nor a valid duration.
 */
final class DateFunctions {

    private DateFunctions() {
    }

    static void register() {
        date("is_valid_date", CalendarDates::isValidDate);
        date("is_partial_date", CalendarDates::isPartialDate);
        date("is_complete_date", CalendarDates::isCompleteDate);
        date("is_complete_date_part", CalendarDates::isCompleteDatePart);
        // args.get(1) is the optional negative operand, null when the call leaves it out, in which
        // case Kernels.flag falls back to the false passed last.
        FunctionRegistry.register(FunctionDescriptor.of("is_valid_duration", FunctionDescriptor.Kind.PREDICATE,
                BOOLEAN, (run, args) -> {
                    // negative=false (the default) refuses a leading minus sign.
                    boolean negative = Kernels.flag(args.get(1), run.rowCount(), "is_valid_duration", "negative",
                            false);
                    // The && tests for a missing cell before any text is read, so
                    // TextFunctions.text and the duration check only ever see non-missing cells.
                    return Kernels.where(run, args.get(0), v -> !v.isMissing()
                            && !ScalarSemantics.isInvalidDuration(TextFunctions.text(v), negative));
                }, required("x", TEXT), optional("negative", BOOLEAN)).asElementwise());
    }

    /**
     * Gives each date check one required text parameter x, and a kernel that applies aTest to the
     * text of each non-missing cell of that operand.
     */
    private static void date(String aName, Predicate<String> aTest) {
        FunctionRegistry.register(FunctionDescriptor.of(aName, FunctionDescriptor.Kind.PREDICATE, BOOLEAN,
                (run, args) -> Kernels.where(run, args.get(0), v -> !v.isMissing() && aTest.test(TextFunctions.text(v))),
                required("x", TEXT)).asElementwise());
    }
}
