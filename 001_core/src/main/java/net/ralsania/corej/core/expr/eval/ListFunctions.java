/*
 * Adds the list and set functions to FunctionRegistry when register() runs, and only then can a
 * rule call them. Union, minus and the ordered-list checks hand their work to exec classes. The
 * set tests and contains_all compute inline from the argument vectors, whose order matches the
 * declared parameters.
 */
package net.ralsania.corej.core.expr.eval;

import static net.ralsania.corej.core.expr.eval.FunctionDescriptor.Kind.PREDICATE;
import static net.ralsania.corej.core.expr.eval.FunctionDescriptor.Kind.VALUE;
import static net.ralsania.corej.core.expr.eval.Kernels.BOOLEAN;
import static net.ralsania.corej.core.expr.eval.Kernels.LIST;
import static net.ralsania.corej.core.expr.eval.Parameter.optional;
import static net.ralsania.corej.core.expr.eval.Parameter.required;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.ralsania.corej.core.exec.ListFunctionSupport;
import net.ralsania.corej.core.exec.Minus;
import net.ralsania.corej.core.exec.OrderedLists;
import net.ralsania.corej.core.exec.Union;

/**
 * The list and set functions. The set functions ({@code union}, {@code minus}, {@code shares_elements_with}) and
 * the set operators' fixed operands are read once per call as dataset-level lists; {@code contains_all} judges a
 * per-row required list against its source; the ordered-list functions read each row's list.
 */
final class ListFunctions {

    private ListFunctions() {
    }

    /**
     * Adds eight descriptors, each pairing a name, kind, result type, kernel and parameters;
     * args.get(i) in a kernel is the i-th parameter.
     */
    static void register() {
        // Two lists are required, and the collector takes any further list operands.
        FunctionRegistry.register(FunctionDescriptor.of(Union.NAME, VALUE, LIST, Union::evaluate,
                required(Union.FIRST_PARAMETER, LIST), required(Union.SECOND_PARAMETER, LIST),
                Parameter.collector(Union.MORE_PARAMETER, LIST)));
        FunctionRegistry.register(FunctionDescriptor.of(Minus.NAME, VALUE, LIST, Minus::evaluate,
                required("first", LIST), required("second", LIST)));
        // Hashes the second list, then probes each member of the first; the verdict is one boolean
        // for the whole run, handed to Kernels.all. E.g. [1,2] and [2,3] share 2, so true; an
        // empty first list gives false.
        FunctionRegistry.register(FunctionDescriptor.of("shares_elements_with", PREDICATE, BOOLEAN, (run, args) -> {
            Set<Object> values = new HashSet<>();
            Minus.listOnly(args.get(1), run.rowCount(), "shares_elements_with", "2", "set intersection")
                    .forEach(values::add);
            boolean shares = false;
            for (Object element : Minus.listOnly(args.get(0), run.rowCount(), "shares_elements_with", "1",
                    "set intersection")) {
                // The |= keeps scanning after a hit, so the outcome equals an any-match.
                shares |= values.contains(element);
            }
            return Kernels.all(run, shares);
        }, required("x", LIST), required("values", LIST)));
        FunctionRegistry.register(FunctionDescriptor.of("contains_all", PREDICATE, BOOLEAN, (run, args) -> {
            // The whole source becomes one membership test, with case folding taken from the
            // optional third argument; each row's required list then passes only if every member
            // is found.
            Predicate<TypedValue> in = Kernels.membership(
                    ListFunctionSupport.wholeOperand(args.get(0), run.rowCount()),
                    CaseFold.caseSensitive(args.get(2), run.rowCount()));
            // A missing required list requires nothing.
            return Kernels.where(run, args.get(1),
                    v -> v.isMissing() || Kernels.members(v).stream().allMatch(m -> in.test(Kernels.probe(m))));
        }, required("source", LIST), required("required", LIST),
                optional(CaseFold.CASE_SENSITIVE_PARAMETER, BOOLEAN)));
        // Duplicates are dropped, keeping first occurrences. E.g. subset [B,D] against whole
        // [A,B,C,D] filters to [B,D], equal, so true; [D,B] fails on order, and a member absent
        // from the whole fails because the filtered list comes out shorter.
        FunctionRegistry.register(FunctionDescriptor.of("is_ordered_subset_of", PREDICATE, BOOLEAN, (run, args) -> {
            List<Object> subset = distinct(ListFunctionSupport.wholeOperand(args.get(0), run.rowCount()));
            List<Object> whole = distinct(ListFunctionSupport.wholeOperand(args.get(1), run.rowCount()));
            // The whole's members that the subset holds, in the whole's order, must be the subset itself.
            return Kernels.all(run, whole.stream().filter(subset::contains).toList().equals(subset));
        }, required("name", LIST), required("value", LIST)));
        // The prefix, increasing and run-collapsing functions read per-row lists in OrderedLists,
        // given the run's row count.
        FunctionRegistry.register(FunctionDescriptor.of("is_prefix_of", PREDICATE, BOOLEAN,
                (run, args) -> OrderedLists.isPrefixOf(args.get(0), args.get(1), run.rowCount()),
                required("prefix", LIST), required("whole", LIST)));
        FunctionRegistry.register(FunctionDescriptor.of("is_increasing", PREDICATE, BOOLEAN,
                (run, args) -> OrderedLists.isIncreasing(args.get(0), run.rowCount()), required("list", LIST)));
        FunctionRegistry.register(FunctionDescriptor.of("collapse_runs", VALUE, LIST,
                (run, args) -> OrderedLists.collapseRuns(args.get(0), run.rowCount()), required("list", LIST)));
    }

    private static List<Object> distinct(List<Object> aElements) {
        // LinkedHashSet keeps first-occurrence order; List.copyOf makes the list unmodifiable and
        // throws on a null element.
        return List.copyOf(new LinkedHashSet<>(aElements));
    }
}
