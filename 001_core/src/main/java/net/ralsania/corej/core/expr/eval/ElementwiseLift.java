package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.corej.core.exec.ListValueGuard;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The element-wise lift of a function kernel over list-valued first arguments.
 *
 * <p>A lifted kernel maps itself over list-valued data: a {@link ListVector} is processed one
 * element vector at a time; a constant list meeting only broadcast arguments is evaluated once
 * over its elements; a constant list meeting row-varying arguments, or a computed first argument,
 * is flattened so that every list element becomes one evaluation slot, and the results are
 * regrouped per row. Arguments other than the first must not hold lists, and a list element that
 * is itself a list is rejected.
 */
final class ElementwiseLift {

    private ElementwiseLift() {}

    /**
     * Wraps {@code kernel} in the element-wise treatment — idempotent, so an already lifted
     * kernel is returned as it is.
     */
    static EvalFunction lift(String name, EvalFunction kernel) {
        return lift(name, kernel, false);
    }

    /**
     * The lift with a result form: a <b>predicate</b> ({@code answersBits}) kernel answers a
     * {@link BitSet} and the lift regroups those bits; otherwise the kernel answers a
     * {@link Vector}. Idempotent like the plain lift.
     */
    static EvalFunction lift(String name, EvalFunction kernel, boolean answersBits) {
        // Checking for Lifted first keeps a lift from wrapping another lift, whatever answersBits
        // asks for.
        return kernel instanceof Lifted ? kernel : new Lifted(name, kernel, answersBits);
    }

    /** Whether {@code fn} is an element-wise lift. */
    static boolean isLifted(@Nullable EvalFunction fn) {
        return fn instanceof Lifted;
    }

    /** The inner kernel of a lift, the kernel itself otherwise. */
    static EvalFunction kernelOf(EvalFunction fn) {
        return fn instanceof Lifted l ? l.kernel() : fn;
    }

    /**
     * A lifted kernel. An ordinary kernel answers a {@link Vector}; a predicate kernel answers a
     * {@link BitSet}.
     */
    record Lifted(String name, EvalFunction kernel, boolean predicate) implements EvalFunction {

        Lifted(String name, EvalFunction kernel) {
            this(name, kernel, false);
        }

        @Override
        public Object apply(EvalRun run, List<Vector> args) {
            return apply(run, args, Map.of());
        }

        @Override
        public Object apply(EvalRun run, List<Vector> args, Map<String, Expr> kwargs) {
            // Only the first argument is lifted; a list in any other argument is rejected.
            requireScalarOthers(run, args);
            Vector x = args.isEmpty() ? null : args.get(0);
            if (x instanceof ListVector lv) {
                return predicate ? bitsOverElementVectors(run, lv, args, kwargs) : overElementVectors(run, lv, args, kwargs);
            }
            if (x instanceof ConstVector c && c.value() instanceof Collection<?> items) {
                // With only absent or constant other arguments the list is evaluated once over its
                // elements; otherwise it is flattened per row.
                return othersBroadcast(args)
                        ? (predicate ? bitsOverConstantList(run, c, items, args, kwargs) : overConstantList(run, c, items, args, kwargs))
                        : (predicate ? bitsOverRows(run, c, args, kwargs) : overRows(run, c, args, kwargs));
            }
            if (x instanceof ComputedVector) {
                return predicate ? bitsOverRows(run, x, args, kwargs) : overRows(run, x, args, kwargs);
            }
            // A first argument that is neither a list column, a constant list nor computed goes to
            // the kernel unchanged.
            return kernel.apply(run, args, kwargs);
        }

        private void requireScalarOthers(EvalRun run, List<Vector> args) {
            for (int i = 1; i < args.size(); i++) {
                if (ListArgument.holdsList(args.get(i), run.rowCount())) {
                    throw new RuleDefinitionException(ListArgument.atScalarParameter(
                            name, parameterName(name, i), parameterName(name, 0), "a list"));
                }
            }
        }

        // ---- The predicate path: bits regrouped per row -----------------------------

        private BoolListVector bitsOverElementVectors(EvalRun run, ListVector lv, List<Vector> args, Map<String, Expr> kwargs) {
            List<BitSet> columns = new ArrayList<>(lv.size());
            for (Vector element : lv.elements()) {
                columns.add(bits(kernel.apply(run, withFirst(args, element), kwargs)));
            }
            return BoolListVector.ofColumns(run.rowCount(), columns);
        }

        private BoolListVector bitsOverConstantList(EvalRun run, ConstVector x, Collection<?> items, List<Vector> args, Map<String, Expr> kwargs) {
            ListValueGuard.requireNoNullElement(items, () -> "the list argument of " + name);
            List<Object> elements = new ArrayList<>(items);
            int k = elements.size();
            DataValueType type = x.declaredType();
            Vector view = ComputedVector.carried(k, type, i -> liftedElement(elements.get(i), type, name));
            // The kernel sees one row per list element, so a constant list of k elements is
            // evaluated once rather than once per row.
            BitSet folded = bits(kernel.apply(new EvalRun(run.ctx(), 0, k), withFirst(args, view), kwargs));
            // The same k bits are repeated for every row, which is only right because every other
            // argument is constant.
            return BoolListVector.broadcast(run.rowCount(), k, folded);
        }

        private Object bitsOverRows(EvalRun run, Vector x, List<Vector> args, Map<String, Expr> kwargs) {
            int rows = run.rowCount();
            Flat flat = Flat.of(x, rows, name);
            if (flat == null) {
                return kernel.apply(run, args, kwargs); // no list anywhere — nothing to regroup
            }
            // The kernel runs over all slots in one pass; the offsets then split the bits back
            // into rows.
            BitSet folded = bits(kernel.apply(new EvalRun(run.ctx(), 0, flat.total()),
                    flattenedSlot(x, flat, args, name), kwargs));
            return BoolListVector.flattened(rows, flat.offsets, folded);
        }

        // ---- The ordinary path: vectors regrouped per row --------------------------------------------------------

        private ListVector overElementVectors(EvalRun run, ListVector lv, List<Vector> args, Map<String, Expr> kwargs) {
            List<Vector> out = new ArrayList<>(lv.size());
            for (Vector element : lv.elements()) {
                out.add(result(kernel.apply(run, withFirst(args, element), kwargs)));
            }
            return new ListVector(run.rowCount(), out);
        }

        private ConstVector overConstantList(EvalRun run, ConstVector x, Collection<?> items, List<Vector> args, Map<String, Expr> kwargs) {
            ListValueGuard.requireNoNullElement(items, () -> "the list argument of " + name);
            List<Object> elements = new ArrayList<>(items.size());
            for (Object item : items) {
                elements.add(item);
            }
            int k = elements.size();
            DataValueType type = x.declaredType();
            Vector view = ComputedVector.carried(k, type, i -> liftedElement(elements.get(i), type, name));
            Vector folded = result(kernel.apply(new EvalRun(run.ctx(), 0, k), withFirst(args, view), kwargs));
            List<Object> out = new ArrayList<>(k);
            for (int i = 0; i < k; i++) {
                // Each result is paired with its source element so a missing element keeps its own
                // identity.
                out.add(result(folded.value(i), elements.get(i)));
            }
            return ConstVector.of(out);
        }

        private Vector overRows(EvalRun run, Vector x, List<Vector> args, Map<String, Expr> kwargs) {
            int rows = run.rowCount();
            Flat flat = Flat.of(x, rows, name);
            if (flat == null) {
                return result(kernel.apply(run, args, kwargs)); // no list anywhere — the unlifted path
            }
            Vector folded = result(kernel.apply(new EvalRun(run.ctx(), 0, flat.total()),
                    flattenedSlot(x, flat, args, name), kwargs));
            DataValueType resultType = folded.declaredType();
            return ComputedVector.carried(rows, resultType, row -> {
                int from = flat.offsets[row];
                if (!flat.listRows.get(row)) {
                    // A row that is not a list keeps a scalar result instead of a one-element
                    // list.
                    return folded.value(from); // a scalar row occupies exactly one slot
                }
                int to = flat.offsets[row + 1];
                List<Object> out = new ArrayList<>(to - from);
                int i = from;
                for (Object item : flat.items(x, row)) {
                    // Slots are read in the same iteration order the flattening used, so result i
                    // belongs to item i.
                    out.add(result(folded.value(i++), Objects.requireNonNull(item)));
                }
                return TypedValue.resolved(resultType, out);
            });
        }
    }

    /**
     * The flattened arguments: the rows of {@code x} stretched over their list elements as the
     * first argument, and every other non-constant argument remapped so that each slot reads the
     * row that owns it. Constant and absent arguments are passed through unchanged.
     */
    private static List<Vector> flattenedSlot(Vector x, Flat flat, List<Vector> args, String name) {
        DataValueType type = x.declaredType();
        Vector view = ComputedVector.carried(flat.total(), type, i -> {
            int row = flat.rowOf(i);
            return flat.listRows.get(row) ? liftedElement(flat.item(x, row, i), type, name) : x.value(row);
        });
        List<Vector> slot = new ArrayList<>(args.size());
        slot.add(view);
        for (int i = 1; i < args.size(); i++) {
            Vector other = args.get(i);
            // Constant and absent arguments already serve every slot; any other argument is reread
            // through rowOf so each slot sees its owning row.
            slot.add(other == null || other instanceof ConstVector
                    ? other : ComputedVector.remapped(other, flat.total(), flat::rowOf));
        }
        return slot;
    }

    /** The row-major flattening of a list column: row {@code r} owns slots {@code offsets[r] .. offsets[r+1]-1}. */
    private static final class Flat {

        final int[] offsets;
        final BitSet listRows;
        // The row last found by rowOf; sequential lookups usually hit it or the next row.
        private int cursor;

        private Flat(int[] offsets, BitSet listRows) {
            this.offsets = offsets;
            this.listRows = listRows;
        }

        /** The flattening of {@code x}, or {@code null} when no row holds a list. */
        static @Nullable Flat of(Vector x, int rows, String name) {
            BitSet listRows = new BitSet(rows);
            int[] offsets = null;
            for (int r = 0; r < rows; r++) {
                Object v = x.value(r).resolved();
                if (v instanceof Collection<?> items) {
                    // Offsets are created lazily at the first list row; earlier scalar rows each
                    // got one slot, so offset p equals p up to that row.
                    if (offsets == null) {
                        offsets = new int[rows + 1];
                        for (int p = 0; p <= r; p++) {
                            offsets[p] = p;
                        }
                    }
                    ListValueGuard.requireNoNullElement(items, () -> "the list argument of " + name);
                    listRows.set(r);
                    // An empty list adds no slot, so that row owns an empty range.
                    offsets[r + 1] = offsets[r] + items.size();
                } else if (offsets != null) {
                    offsets[r + 1] = offsets[r] + 1;
                }
            }
            return offsets == null ? null : new Flat(offsets, listRows);
        }

        int total() {
            return offsets[offsets.length - 1];
        }

        int rowOf(int i) {
            int r = cursor;
            if (i >= offsets[r] && i < offsets[r + 1]) {
                return r;
            }
            // Sequential reads usually move at most one row, so the cursor and its successor are
            // tried before a search.
            if (r + 1 < offsets.length - 1 && i >= offsets[r + 1] && i < offsets[r + 2]) {
                return cursor = r + 1;
            }
            // The search runs over row indices 0 to rows-1; offsets has rows+1 entries.
            return cursor = lastRowStartingBy(i, 0, offsets.length - 2);
        }

        // The last row whose range starts at or before i — empty rows start where they end, so the
        // containing row of a slot is found past them.
        private int lastRowStartingBy(int i, int lo, int hi) {
            if (lo >= hi) {
                return lo;
            }
            // Rounding mid up keeps the range shrinking when lo and hi are adjacent, so the
            // recursion ends.
            int mid = (lo + hi + 1) >>> 1;
            return offsets[mid] <= i ? lastRowStartingBy(i, mid, hi) : lastRowStartingBy(i, lo, mid - 1);
        }

        Collection<?> items(Vector x, int row) {
            return (Collection<?>) Objects.requireNonNull(x.value(row).resolved());
        }

        Object item(Vector x, int row, int i) {
            Collection<?> items = items(x, row);
            int index = i - offsets[row];
            // A List is indexed directly; other collections are walked to the index in iteration
            // order.
            if (items instanceof List<?> l) {
                return Objects.requireNonNull(l.get(index));
            }
            int n = 0;
            for (Object item : items) {
                if (n++ == index) {
                    return Objects.requireNonNull(item);
                }
            }
            throw new IndexOutOfBoundsException(index);
        }
    }

    /**
     * The declared name of parameter {@code slot} of function {@code name}; without a registered
     * descriptor, {@code "x"} for the first slot and {@code "#n"} for the others.
     */
    private static String parameterName(String name, int slot) {
        FunctionDescriptor d = FunctionRegistry.descriptor(name);
        // With a descriptor, slot must be within its parameter list.
        return d != null ? d.parameters().get(slot).name()
                : (slot == 0 ? "x" : "#" + (slot + 1));
    }

    /**
     * A list element as the per-element first argument, typed with the list's declared type. A
     * nested list is rejected.
     */
    private static TypedValue liftedElement(Object item, DataValueType declaredType, String name) {
        if (item instanceof Collection) {
            throw new RuleDefinitionException(ListArgument.nested(
                    name, parameterName(name, 0), "a list holding a list"));
        }
        return element(item, declaredType);
    }

    /**
     * A column item as a typed value: a cell is used as it is, a missing-value marker becomes the
     * matching cell, a collection surfaces as its text and any other value is used resolved.
     */
    static TypedValue element(Object item, DataValueType declaredType) {
        if (item instanceof IDataValue cell) {
            return TypedValue.typedCell(declaredType, cell);
        }
        MissingValue missing = Primitives.MemberSet.missingIdentityOfMember(item);
        if (missing != null) {
            return TypedValue.typedCell(declaredType, DataValues.of(missing));
        }
        if (item instanceof Collection) {
            // A nested collection is turned into text here; the lifted path rejects it before this
            // point.
            return TypedValue.resolved(declaredType, item.toString());
        }
        return TypedValue.resolved(declaredType, item);
    }

    /**
     * The stored form of one per-element result: a missing result keeps the original element
     * when that was already missing, otherwise the result's cell; a present result keeps its
     * source cell, or its value with numbers wrapped as cells.
     */
    private static Object result(TypedValue folded, Object original) {
        if (folded.missing() != null) {
            // An already missing element is kept as is, so its exact missing kind survives the
            // kernel.
            return Primitives.MemberSet.missingIdentityOfMember(original) != null ? original : folded.cell();
        }
        IDataValue source = folded.sourceCell();
        if (source != null) {
            return source;
        }
        Object payload = Objects.requireNonNull(folded.resolved());
        // Numbers are wrapped as cells so stored list elements share one representation.
        return payload instanceof Number n ? DataValues.number(n) : payload;
    }

    /** An ordinary lifted kernel answers a {@link Vector}; any other answer is an internal fault. */
    private static Vector result(Object kernelAnswer) {
        if (kernelAnswer instanceof Vector v) {
            return v;
        }
        throw new IllegalStateException("a lifted kernel must answer a Vector, not " + kernelAnswer);
    }

    /** A predicate lift's kernel answers a {@link BitSet}; any other answer is an internal fault. */
    private static BitSet bits(Object kernelAnswer) {
        if (kernelAnswer instanceof BitSet b) {
            return b;
        }
        throw new IllegalStateException("a lifted predicate kernel must answer a BitSet, not " + kernelAnswer);
    }

    private static List<Vector> withFirst(List<Vector> args, Vector first) {
        // The copy leaves the caller's argument list untouched.
        List<Vector> slot = new ArrayList<>(args);
        slot.set(0, first);
        return slot;
    }

    /**
     * Whether every argument after the first is absent or a {@link ConstVector}.
     */
    private static boolean othersBroadcast(List<Vector> args) {
        for (int i = 1; i < args.size(); i++) {
            Vector other = args.get(i);
            if (other != null && !(other instanceof ConstVector)) {
                return false;
            }
        }
        return true;
    }
}
