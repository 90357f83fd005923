/*
 * Adds the text, emptiness and list-reading functions to FunctionRegistry when register() runs.
 * Each entry pairs a name, a kind (predicate or value), a result type and parameters with a kernel
 * over the run's row vectors. The predicate, mapping and matcher helpers build the element-wise
 * entries. contains, contains_any, count, values, colref and the variable and dataset tests get
 * their own kernels. text(...) is the shared way a value becomes a string and throws on a missing
 * one, so callers test isMissing first or rely on the kernel to screen missing rows. split_by
 * alone is planned: its kernel is built from the call, and its separator is fixed at that point.
 */
package net.ralsania.corej.core.expr.eval;

import static net.ralsania.corej.core.expr.eval.FunctionDescriptor.Kind.PREDICATE;
import static net.ralsania.corej.core.expr.eval.FunctionDescriptor.Kind.VALUE;
import static net.ralsania.corej.core.expr.eval.Kernels.BOOLEAN;
import static net.ralsania.corej.core.expr.eval.Kernels.LIST;
import static net.ralsania.corej.core.expr.eval.Kernels.NUMBER;
import static net.ralsania.corej.core.expr.eval.Kernels.TEXT;
import static net.ralsania.corej.core.expr.eval.Parameter.optional;
import static net.ralsania.corej.core.expr.eval.Parameter.required;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.DatasetResolver;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.Minus;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

/**
 * The text and emptiness functions: emptiness and presence tests of values, variables and datasets, the text
 * maps ({@code upper}, {@code prefix}, {@code substring}, ...), the text matchers with their {@code case_sensitive}
 * flag, and the reads of lists ({@code count}, {@code values}, {@code colref}). A missing value maps to missing
 * and matches nothing.
 */
final class TextFunctions {

    /** Missing, or a text of white space only. */
    static final Predicate<TypedValue> EMPTY = v -> v.isMissing() || text(v).isBlank();

    /**
     * The declared type of contains_any's values argument and of split_by's result.
     */
    private static final ExprType TEXT_LIST = new ExprType.ListOf(TEXT);

    private TextFunctions() {
    }

    /**
     * prefix and suffix share affix(), and starts_with and ends_with share matcher(). Only
     * split_by goes through FunctionDescriptor.planned, receiving the Expr.Call instead of
     * argument vectors.
     */
    static void register() {
        predicate("empty", EMPTY);
        predicate("is_missing", Primitives::blank);
        // The missing test comes first because isInteger calls text(), which throws on a missing
        // value.
        predicate("is_integer", v -> !v.isMissing() && isInteger(v));
        // Counts UTF-16 chars through String.length, so "abc" gives 3 as a LONG cell.
        mapping("len", NUMBER, DataValueType.LONG, v -> (long) text(v[0]).length(), required("x", TEXT));
        // Locale.ROOT keeps case mapping independent of the default locale; Turkish rules, for
        // example, would otherwise map i to a dotted capital.
        mapping("upper", TEXT, DataValueType.STRING, v -> text(v[0]).toUpperCase(Locale.ROOT), required("x", TEXT));
        mapping("lower", TEXT, DataValueType.STRING, v -> text(v[0]).toLowerCase(Locale.ROOT), required("x", TEXT));
        mapping("prefix", TEXT, DataValueType.STRING, v -> affix(v, true), required("x", TEXT), required("n", NUMBER));
        mapping("suffix", TEXT, DataValueType.STRING, v -> affix(v, false), required("x", TEXT), required("n", NUMBER));
        mapping("substring", TEXT, DataValueType.STRING, TextFunctions::substring, required("x", TEXT),
                required("start", NUMBER), optional("length", NUMBER));
        // The first lambda is the case-sensitive test; the CaseFold method is the one matcher
        // picks when case_sensitive is false.
        matcher("starts_with", (x, value) -> x.startsWith(value), CaseFold::startsWith);
        matcher("ends_with", (x, value) -> x.endsWith(value), CaseFold::endsWith);
        register(FunctionDescriptor.of("contains", PREDICATE, BOOLEAN, TextFunctions::contains, required("x", TEXT),
                required("value", TEXT), optional(CaseFold.CASE_SENSITIVE_PARAMETER, BOOLEAN)));
        register(FunctionDescriptor.of("contains_any", PREDICATE, BOOLEAN, TextFunctions::containsAny,
                required("x", TEXT), required("values", TEXT_LIST), optional(CaseFold.CASE_SENSITIVE_PARAMETER,
                        BOOLEAN)));
        register(FunctionDescriptor.planned("split_by", VALUE, TEXT_LIST, TextFunctions::splitBy, required("x", TEXT),
                required("separator", TEXT)));
        // list() raises a RuleDefinitionException for a non-list row, so count of a plain text is
        // a rule error, not zero; a list of three members gives 3.
        register(FunctionDescriptor.of("count", VALUE, NUMBER, (run, args) -> Kernels.map(run, args,
                DataValueType.LONG, v -> (long) list("count", v[0]).size()), required("x", LIST)));
        // A vector that already holds lists passes through unchanged; otherwise the single vector
        // becomes the one element of a ListVector, so values(x) reads like a list of one.
        register(FunctionDescriptor.of("values", VALUE, LIST, (run, args) -> ListArgument.holdsList(args.get(0),
                run.rowCount()) ? args.get(0) : new ListVector(run.rowCount(), List.of(args.get(0))),
                required("names", LIST)));
        // The result type is ANY because the named columns can be of any type; asPerRow marks that
        // the name may differ row by row.
        register(FunctionDescriptor.of("colref", VALUE, Kernels.ANY, (run, args) -> colref(run, args.get(0)),
                required("name", TEXT)).asPerRow());
        // A missing name yields false instead of reaching text(), which would throw.
        register(FunctionDescriptor.of("var_exists", PREDICATE, BOOLEAN, (run, args) -> Kernels.where(run,
                args.get(0), v -> !v.isMissing() && Kernels.hasColumn(run, text(v))), Parameter.name("name")));
        // asAggregate because the answer depends on the whole column, not on one row.
        register(FunctionDescriptor.of("var_is_empty", PREDICATE, BOOLEAN, TextFunctions::varIsEmpty,
                Parameter.name("name")).asAggregate());
        register(FunctionDescriptor.of("ds_exists", PREDICATE, BOOLEAN, (run, args) -> Kernels.where(run,
                args.get(0), v -> !v.isMissing() && datasetExists(run.ctx(), text(v))),
                required("name", ExprType.Primitive.DATASET_REFERENCE)));
    }

    private static void register(FunctionDescriptor aDescriptor) {
        FunctionRegistry.register(aDescriptor);
    }

    /** An element-wise test of one value. */
    private static void predicate(String aName, Predicate<TypedValue> aTest) {
        // Each predicate takes one parameter "x" of any type and hands each row's value to aTest
        // through Kernels.where.
        register(FunctionDescriptor.of(aName, PREDICATE, BOOLEAN, (run, args) -> Kernels.where(run, args.get(0), aTest),
                required("x", Kernels.ANY)).asElementwise());
    }

    /** An element-wise map of present values. */
    private static void mapping(String aName, ExprType aResult, DataValueType aType,
            Function<TypedValue[], Object> aMap, Parameter... aParameters) {
        // aMap receives the row's argument values in parameter order; aType is the cell type the
        // results are declared with.
        register(FunctionDescriptor.of(aName, VALUE, aResult, (run, args) -> Kernels.map(run, args, aType,
                aMap::apply), aParameters).asElementwise());
    }

    /** An element-wise text match, case-insensitive when {@code case_sensitive=false}. */
    private static void matcher(String aName, TextMatch aSensitive, TextMatch aFolded) {
        register(FunctionDescriptor.of(aName, PREDICATE, BOOLEAN, (run, args) -> {
            // case_sensitive resolves once per call to one boolean, so the same matcher serves
            // every row of the run.
            TextMatch match = CaseFold.caseSensitive(args.get(2), run.rowCount()) ? aSensitive : aFolded;
            return Kernels.where(run, args.get(0), args.get(1), (x, v) -> match.test(text(x), text(v)));
        }, required("x", TEXT), required("value", TEXT), optional(CaseFold.CASE_SENSITIVE_PARAMETER, BOOLEAN))
                .asElementwise());
    }

    @FunctionalInterface
    private interface TextMatch {
        boolean test(String aText, String aValue);
    }

    /** A present value's text. */
    static String text(TypedValue aValue) {
        // TypedValue.text() returns null exactly when the value is missing, so this throws a
        // NullPointerException with that message.
        return Objects.requireNonNull(aValue.text(), "a missing value has no text");
    }

    private static boolean isInteger(TypedValue aValue) {
        // A typed number is used as it is; only otherwise is the text parsed, and text that is not
        // a number leaves n null, giving false.
        BigDecimal n = Primitives.numberOf(aValue);
        n = n != null ? n : Primitives.parseNumber(text(aValue));
        // stripTrailingZeros drops fraction zeros: 3.00 becomes 3 with scale 0 (true), 2.5 keeps
        // scale 1 (false), 1E+2 has scale -2 (true).
        return n != null && n.stripTrailingZeros().scale() <= 0;
    }

    /** The first or last {@code n} characters, the whole text when it is shorter. */
    private static String affix(TypedValue[] aValues, boolean aFirst) {
        String x = text(aValues[0]);
        // n is clamped to the length: for "ABCDE", n=2 gives prefix "AB" and suffix "DE", and n=9
        // gives the whole text.
        int n = Math.min(x.length(), Kernels.count(aValues[1], aFirst ? "prefix" : "suffix", "n"));
        return aFirst ? x.substring(0, n) : x.substring(x.length() - n);
    }

    /** The characters from {@code start} (the first is 1), {@code length} of them or to the end. */
    private static String substring(TypedValue[] aValues) {
        String x = text(aValues[0]);
        int start = Kernels.count(aValues[1], "substring", "start");
        if (start < 1) {
            throw new RuleDefinitionException("substring(…): argument 'start' counts characters from 1, not 0");
        }
        // A start past the end clamps from to the length, so the result is "" rather than an
        // exception.
        int from = Math.min(x.length(), start - 1);
        // A null third slot means the optional length was not given. The sum is taken in long so a
        // huge length cannot overflow int before the clamp: for "hello", start 2 and length 3 give
        // from 1, to 4, "ell"; length 99 gives "ello".
        int to = aValues[2] == null ? x.length()
                : (int) Math.min(x.length(), (long) from + Kernels.count(aValues[2], "substring", "length"));
        return x.substring(from, to);
    }

    /** Whether the text holds the value, or a list value holds it as a member. */
    private static Object contains(EvalRun aRun, List<Vector> aArgs) {
        boolean sensitive = CaseFold.caseSensitive(aArgs.get(2), aRun.rowCount());
        // When the first argument is a constant collection, the membership predicate is built once
        // and only the value vector is walked; a missing value is never a member.
        if (aArgs.get(0) instanceof ConstVector c && c.value() instanceof Collection<?> items) {
            Predicate<TypedValue> in = Kernels.membership(items, sensitive);
            return Kernels.where(aRun, aArgs.get(1), v -> !v.isMissing() && in.test(v));
        }
        // Per row, a list value is tested for membership, and any other value for a substring,
        // folded by CaseFold when case_sensitive is false.
        return Kernels.where(aRun, aArgs.get(0), aArgs.get(1), (x, v) -> x.resolved() instanceof Collection<?> items
                ? Kernels.membership(items, sensitive).test(v)
                : sensitive ? text(x).contains(text(v)) : CaseFold.contains(text(x), text(v)));
    }

    /** Whether the text holds any of the values, or a list value any of them as a member. */
    private static Object containsAny(EvalRun aRun, List<Vector> aArgs) {
        boolean sensitive = CaseFold.caseSensitive(aArgs.get(2), aRun.rowCount());
        return Kernels.where(aRun, aArgs.get(0), aArgs.get(1), (x, values) -> {
            // The wanted members are read per row because values may differ between rows.
            List<?> wanted = Kernels.members(values);
            if (x.resolved() instanceof Collection<?> items) {
                Predicate<TypedValue> in = Kernels.membership(items, sensitive);
                return wanted.stream().anyMatch(w -> in.test(Kernels.probe(w)));
            }
            String t = text(x);
            // Wanted members that are not a String after Minus.setElement are skipped, so a number
            // in the list never matches text.
            return wanted.stream().anyMatch(w -> Minus.setElement(w) instanceof String s
                    && (sensitive ? t.contains(s) : CaseFold.contains(t, s)));
        });
    }

    /** The tokens between the separator, a literal text read when the plan is built. */
    private static EvalFunction splitBy(Expr.Call aCall) {
        // The descriptor lookup cannot be null here, since register() adds split_by before any
        // call is planned; binding maps the call's arguments onto its parameters by position or
        // name.
        List<Expr> bound = ArgumentBinder.bind(Objects.requireNonNull(FunctionRegistry.descriptor("split_by")), aCall);
        String separator = ExprCompiler.staticString(aCall, "separator", bound.get(1));
        // An empty separator is refused as a rule error while the plan is built, before any row is
        // read.
        if (separator.isEmpty()) {
            throw new RuleDefinitionException("split_by(…) needs a separator of at least one character, not \"\"");
        }
        // Pattern.quote makes characters such as "." or "|" match literally instead of as regex
        // syntax.
        Pattern split = Pattern.compile(Pattern.quote(separator));
        ExprCompiler.ValuePlan x = ExprCompiler.value(bound.get(0));
        // The pattern is compiled once and reused for every row. Limit -1 keeps empty tokens, so
        // "a,,b," split by "," gives [a, "", b, ""].
        return (run, args) -> Kernels.map(run, Arrays.asList(x.eval(run)), DataValueType.STRING,
                v -> List.of(split.split(text(v[0]), -1)));
    }

    private static List<?> list(String aFunction, TypedValue aValue) {
        // Only a java.util.List passes; any other value, including another kind of collection,
        // raises a rule error naming the function.
        if (aValue.resolved() instanceof List<?> items) {
            return items;
        }
        throw new RuleDefinitionException(aFunction + "(…) takes a list, not the value " + aValue
                + " — read a list binding, split_by(…), distinct(…) or values([…])");
    }

    /**
     * The values of the columns the operand names, in its shape: one name reads its column, a list of names a
     * list of columns, a name per row the named column's value at that row.
     */
    private static Vector colref(EvalRun aRun, Vector aNames) {
        // Each element of a list operand is resolved recursively, so nested name lists keep their
        // shape.
        if (aNames instanceof ListVector names) {
            return new ListVector(aRun.rowCount(), names.elements().stream().map(e -> colref(aRun, e)).toList());
        }
        if (aNames instanceof ConstVector c) {
            if (c.value() instanceof Collection<?> items) {
                return new ListVector(aRun.rowCount(), items.stream()
                        .map(item -> colref(aRun, ConstVector.of(Minus.setElement(item)))).toList());
            }
            // A missing or non-String constant reads as a missing constant, not as an error.
            return c.isMissing(0) || !(c.value() instanceof String name) ? ConstVector.of(null)
                    : Kernels.column(aRun, name);
        }
        // The cache is per call and shared by every row, so each named column is looked up once
        // however many rows name it.
        Map<String, Vector> columns = new HashMap<>();
        return ComputedVector.carried(aRun.rowCount(), DataValueType.STRING, r -> {
            TypedValue name = aNames.value(r);
            // A row holding a list of names yields a list of cells; a member that is not a String
            // becomes a missing cell.
            if (name.resolved() instanceof Collection<?> items) {
                return TypedValue.resolved(DataValueType.STRING, items.stream().map(item -> Minus.setElement(item)
                        instanceof String s ? columns.computeIfAbsent(s, n -> Kernels.column(aRun, n)).value(r).cell()
                        : DataValues.of(MissingValue.MIS)).toList());
            }
            // A missing name passes through as that row's value instead of reaching text().
            return name.isMissing() ? name : columns.computeIfAbsent(text(name), n -> Kernels.column(aRun, n))
                    .value(r);
        });
    }

    /** Whether the named variable is absent, or empty on every row. */
    private static Object varIsEmpty(EvalRun aRun, List<Vector> aArgs) {
        // The verdict is cached per name, so a column is scanned once however many rows name it.
        Map<String, Boolean> seen = new HashMap<>();
        return Kernels.where(aRun, aArgs.get(0), v -> !v.isMissing() && seen.computeIfAbsent(text(v), name -> {
            Vector column = Kernels.column(aRun, name);
            // The scan stops at the first non-empty row; with zero rows the loop never runs and
            // the verdict is true.
            for (int r = 0; r < aRun.rowCount(); r++) {
                if (!EMPTY.test(column.value(r))) {
                    return false;
                }
            }
            return true;
        }));
    }

    /** Whether the study holds the dataset: the one evaluated, or one its resolver names. */
    private static boolean datasetExists(EvaluationContext aCtx, String aName) {
        DatasetResolver resolver = aCtx.getDatasetResolver();
        // Names match case-insensitively, so "dm" finds "DM"; with no resolver, only the evaluated
        // dataset counts.
        return aName.equalsIgnoreCase(aCtx.datasetName())
                || resolver != null && resolver.datasetNames().stream().anyMatch(aName::equalsIgnoreCase);
    }
}
