package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntBinaryOperator;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;

import org.jspecify.annotations.Nullable;

/**
 * The sort keys of a sorting window function's {@code by=}. A key is a
 * column, written bare or wrapped in {@code asc(...)} / {@code desc(...)};
 * {@code by=} takes one key or a bracket list of them, most significant
 * first.
 *
 * <p>
 * Nulls order by a static string literal naming the outcome:
 * {@code nulls="first"} / {@code nulls="last"}, per key. Absent leaves
 * nulls first.
 */
public final class SortKeys {

	/** The single keyword every sort-key reader sources its keys from. */
	public static final String PARAMETER = "by";

	/**
	 * The former name of {@code by=}. A caller still writing it is answered
	 * at bind time naming the rename rather than with a bare unknown-keyword
	 * error.
	 */
	public static final String RETIRED_PARAMETER = "ordering";

	/** Ascending is the bare-column default, so the vocabulary is one word. */
	private static final List<String> DESCRIPTORS = List.of("asc", "desc");

	/**
	 * The per-key nulls-placement keyword.
	 *
	 * <p>
	 * Absent is the default outcome (nulls first).
	 */
	public static final String NULLS_PARAMETER = "nulls";

	private SortKeys() {}

	/** Where rows missing a reference carry a key, relative to the rows that have one. */
	public enum Nulls {
		/** Null keys lead the order. The default outcome. */
		FIRST,
		/** Null keys trail the order. */
		LAST
	}

	/** One sort key: the reference as written, its direction and its nulls placement. */
	public record Key(GroupSplice.Member member, boolean descending, @Nullable Nulls nulls) {}

	/** One sort key resolved to a column name of the ordered table. */
	public record ResolvedKey(String column, boolean descending, @Nullable Nulls nulls) {
		/** A key with no {@code nulls} outcome of its own. */
		public ResolvedKey(String column, boolean descending) {
			this(column, descending, null);
		}

		/** Whether nulls trail the order; absent means nulls first. */
		public boolean nullsLast() {
			return nulls == Nulls.LAST;
		}
	}

	/**
	 * Whether an expression is a sort-key descriptor rather than a column: a
	 * call to {@code asc} / {@code desc} with exactly one argument.
	 */
	public static boolean isDescriptor(@Nullable Expr e) {
		return e instanceof Expr.Call c && DESCRIPTORS.contains(c.name()) && c.args().size() == 1;
	}

	/** The column a sort-key reference names: its single argument inside {@code asc} / {@code desc}, itself outside. */
	public static Expr column(Expr member) {
		return member instanceof Expr.Call c && isDescriptor(c) ? c.args().get(0) : member;
	}

	/**
	 * Whether a reader parameter carries {@code by=} as its sort-key
	 * vocabulary, where {@code asc(COL)} / {@code desc(COL)} are a reference
	 * rather than a dangling name.
	 */
	public static boolean isSortKeyParameter(String parameter) {
		return PARAMETER.equals(parameter);
	}

	/**
	 * The message for an {@code asc} / {@code desc} descriptor written in a
	 * parameter that takes column names. {@code where} is an enclosing
	 * construct naming where the descriptor occurred, or {@code null}.
	 *
	 * @return the message
	 */
	public static String descriptorOutsideSortKey(String fn, String parameter, @Nullable String where, Expr descriptor) {
		return "argument '" + parameter + "' of '" + fn + "'" + (where == null ? "" : " in " + where)
				+ " takes column names, not the sort-key descriptor " + ExpressionPrinter.print(descriptor)
				+ " — asc() / desc() order a by= list only; write the column bare";
	}

	/** The key members {@code by} names: a bracket list element by element, one key otherwise. */
	@SuppressWarnings("unchecked")
	public static List<Expr> members(Expr by) {
		if (by instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.LIST) {
			return (List<Expr>) lit.value();
		}
		return List.of(by);
	}

	/** The sort keys a window reads: the {@code by=} members, in order; none when {@code by} is absent. */
	public static List<Key> read(String fn, @Nullable Expr by) {
		if (by == null) {
			return List.of();
		}
		List<Key> out = new ArrayList<>();
		for (Expr member : members(by)) {
			// A bare column and asc(COL) both read as ascending. Only a one-argument desc call
			// sets descending.
			boolean descending = member instanceof Expr.Call c && isDescriptor(c) && "desc".equals(c.name());
			Nulls nulls = nullsOf(fn, member);
			Expr column = column(member);
			// A spliced key keeps its member and is resolved to a column later.
			GroupSplice.Member spliced = GroupSplice.spliced(column);
			if (spliced != null) {
				out.add(new Key(spliced, descending, nulls));
				continue;
			}
			if (column instanceof Expr.Lit lit) {
				// The suggested fix keeps the descriptor the caller wrote. For example, desc("X")
				// is answered with desc(X).
				String bare = (member instanceof Expr.Call descriptorCall && isDescriptor(descriptorCall))
						? descriptorCall.name() + "(" + lit.value() + ")"
						: String.valueOf(lit.value());
				throw new ExpressionException(
						fn + " sort key " + ExpressionPrinter.print(member) + " takes a column reference, not a string"
								+ " literal — write " + bare + "; a quoted name is a string, never a column");
			}
			// A wildcard column counts as a key only when it is a domain-prefix wildcard. Any
			// other wildcard is rejected along with non-column expressions.
			if (!(column instanceof Expr.Ref ref && (ref.kind() == OperandKind.COLUMN
					|| ref.kind() == OperandKind.WILDCARD_COLUMN && GroupedAggregate.isDomainPrefixWildcard(ref.name())
					|| ref.kind() == OperandKind.DOTTED_REF))) {
				throw new ExpressionException(
						fn + " sort key " + ExpressionPrinter.print(member) + " must be a column, asc(COL) or desc(COL)");
			}
			out.add(new Key(new GroupSplice.Name(ref.name()), descending, nulls));
		}
		// This triggers only on an empty bracket list. Any non-empty list either produces a key or
		// throws on its first bad member.
		if (out.isEmpty()) {
			throw new ExpressionException(fn + " by=[] names no sort key");
		}
		// The result is copied to an immutable list, so callers cannot change the keys that were
		// read.
		return List.copyOf(out);
	}

	/**
	 * The {@code nulls} outcome a sort-key descriptor names — {@code nulls="first"}
	 * or {@code nulls="last"} as a static string literal. A bare column carries no
	 * outcome and leaves nulls at the default placement.
	 */
	private static @Nullable Nulls nullsOf(String fn, Expr member) {
		// A bare column, or a call that is not a descriptor, never carries a nulls outcome. In
		// that case a keyword such as nulls= on it is not examined here.
		if (!(member instanceof Expr.Call c && isDescriptor(c))) {
			return null;
		}
		// Every other keyword is rejected before nulls= is read, so a misspelled keyword is never
		// taken as the default placement.
		for (String keyword : c.kwargs().keySet()) {
			if (!NULLS_PARAMETER.equals(keyword)) {
				throw new ExpressionException(fn + " sort key " + ExpressionPrinter.print(member)
						+ ": a sort-key descriptor takes only nulls=, not " + keyword + "=");
			}
		}
		Expr written = c.kwargs().get(NULLS_PARAMETER);
		if (written == null) {
			return null;
		}
		// Anything other than a string literal becomes null here. It therefore falls through to
		// the error rather than being evaluated. Matching is case-sensitive.
		Object value = (written instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.STRING) ? lit.value() : null;
		if ("first".equals(value)) {
			return Nulls.FIRST;
		}
		if ("last".equals(value)) {
			return Nulls.LAST;
		}
		throw new ExpressionException(fn + " sort key " + ExpressionPrinter.print(member)
				+ ": nulls= takes \"first\" or \"last\" (lower case), not " + ExpressionPrinter.print(written));
	}

	/** The single ordering column a child reader sorts by: one key, ascending. */
	public static GroupSplice.Member single(String fn, @Nullable Expr by) {
		if (by == null) {
			throw new ExpressionException(fn + " requires by=, the column that orders the group");
		}
		List<Key> keys = read(fn, by);
		// A child reader takes one plain ascending key. Writing asc(COL) without nulls= is
		// accepted, because it reads as ascending with no nulls outcome.
		if (keys.size() != 1 || keys.get(0).descending() || keys.get(0).nulls() != null) {
			throw new ExpressionException("more than one sort key, desc or nulls= is not supported for " + fn
					+ ": write by=COL or by=[asc(COL)] (" + ExpressionPrinter.print(by) + ")");
		}
		return keys.get(0).member();
	}

	/** Refuses the retired {@code ordering=} at bind time, naming {@code by=}. */
	public static void rejectRetiredOrdering(Expr.Call call) {
		Expr ordering = call.kwargs().get(RETIRED_PARAMETER);
		if (ordering != null) {
			throw new ExpressionException(call.name() + ": " + RETIRED_PARAMETER + "= is retired — write " + PARAMETER
					+ "=" + ExpressionPrinter.print(ordering) + " (the same one ascending key)");
		}
	}

	// ── bind-time surface lines ──────────────────

	/** Readers whose one allowed key is spelled by the keyword. */
	private static final Set<String> KEYWORD_ONLY_READERS = Set.of("empty_within_except_last_row",
			"has_next_corresponding_record", "is_last_in_group");

	/** Readers that take exactly one ascending key. */
	private static final List<String> SINGLE_KEY_READERS = List.of("empty_within_except_last_row",
			"has_next_corresponding_record", "is_last_in_group");

	/** The multi-key reader, keyword-only as well. */
	private static final String IS_SORTED_BY = "is_sorted_by";

	/**
	 * The sort-key surface lines: the descriptors accepted beside a bare
	 * column, the bare-column default, the nulls keyword, the keyword-only
	 * readers and the single-key readers.
	 */
	public static List<String> surfaceLines() {
		List<String> descriptors = new ArrayList<>();
		for (String d : DESCRIPTORS) {
			descriptors.add(d + "(column, " + NULLS_PARAMETER + "=?)");
		}
		List<String> nulls = new ArrayList<>();
		for (Nulls n : Nulls.values()) {
			nulls.add(n.name().toLowerCase(Locale.ROOT));
		}
		// The TreeSet sorts the reader names, so the surface line lists them in a stable
		// alphabetical order.
		Set<String> keywordOnly = new TreeSet<>(KEYWORD_ONLY_READERS);
		keywordOnly.add(IS_SORTED_BY);
		// DESCRIPTORS.get(0) is "asc", and it is reported as the bare-column default. Reordering
		// DESCRIPTORS would change this line.
		return List.of("descriptors: " + String.join(",", descriptors), "bare-column: " + DESCRIPTORS.get(0),
				"nulls: " + String.join(",", nulls) + " (static string literal; default "
						+ Nulls.FIRST.name().toLowerCase(Locale.ROOT) + ")",
				"keyword-only: " + String.join(",", keywordOnly), "single-key: " + String.join(",", SINGLE_KEY_READERS)
						+ " (one ascending key)");
	}

	/** Bind-time check: the keyword form of every reader whose {@code by} is one ascending key. */
	public static void checkSingleKeyCall(Expr.Call call) {
		rejectRetiredOrdering(call);
		ExprCompiler.rejectSingleColumnWithinSize(call);
		Expr by = boundBy(call);
		// Only the named readers must spell their key as by=. The other single-key callers may
		// still pass it positionally.
		if (by != null && KEYWORD_ONLY_READERS.contains(call.name()) && !call.kwargs().containsKey(PARAMETER)) {
			throw new ExpressionException(
					call.name() + " takes its sort key by keyword — write " + PARAMETER + "=" + ExpressionPrinter.print(by));
		}
		single(call.name(), by);
	}

	/** Bind-time check: the reading of every reader whose {@code by} is a sort-key list. */
	public static void checkSortKeyCall(Expr.Call call) {
		ExprCompiler.rejectKeepMissingsWithoutWithin(call);
		ExprCompiler.rejectIsSortedByWithinSize(call);
		Expr by = boundBy(call);
		// Every sort-key reader must pass by= by keyword. A positionally bound by is refused with
		// the keyword form suggested.
		if (by != null && !call.kwargs().containsKey(PARAMETER)) {
			throw new ExpressionException(call.name() + " takes its sort keys by keyword — write " + PARAMETER + "="
					+ ExpressionPrinter.print(by));
		}
		read(call.name(), by);
	}

	/** The bound {@code by} argument, {@code null} when it is absent or the function is unknown. */
	private static @Nullable Expr boundBy(Expr.Call call) {
		FunctionDescriptor descriptor = FunctionRegistry.descriptor(call.name());
		if (descriptor == null) {
			return null;
		}
		List<@Nullable Expr> bound = ArgumentBinder.bind(descriptor, call);
		List<Parameter> params = descriptor.parameters();
		// Both bounds are checked, so a bound list shorter than the parameter list cannot index
		// past its end.
		for (int i = 0; i < params.size() && i < bound.size(); i++) {
			if (PARAMETER.equals(params.get(i).name())) {
				return bound.get(i);
			}
		}
		return null;
	}

	/**
	 * Resolves read keys to columns of the executing table: a named member
	 * is itself, a spliced member resolves to the columns it names.
	 */
	public static List<ResolvedKey> resolve(String fn, List<Key> keys, EvaluationContext ctx, boolean foreign) {
		List<ResolvedKey> out = new ArrayList<>(keys.size());
		for (Key key : keys) {
			if (key.member() instanceof GroupSplice.Name name) {
				out.add(new ResolvedKey(name.name(), key.descending(), key.nulls()));
				continue;
			}
			// One spliced member can expand to several columns. Each of them inherits the key's
			// direction and nulls placement, in splice order.
			for (String column : GroupSplice.splice(fn, "by= sort key", List.of(key.member()), ctx, foreign,
					"a sort key is a column of the ordered table, written bare")) {
				out.add(new ResolvedKey(column, key.descending(), key.nulls()));
			}
		}
		return List.copyOf(out);
	}

	/** The column names of the resolved keys, in order. */
	public static List<String> columns(List<ResolvedKey> keys) {
		List<String> out = new ArrayList<>(keys.size());
		for (ResolvedKey key : keys) {
			out.add(key.column());
		}
		return out;
	}

	/**
	 * The rows in key order, ties keeping their incoming order. Keys naming
	 * a column the table does not have are skipped.
	 */
	public static int[] sortRowsPlacingNulls(IDataTable table, List<ResolvedKey> keys, int[] rows) {
		return sort(table, keys, rows);
	}

	/**
	 * The rows ordered ascending by one column, nulls first, ties keeping
	 * their incoming order.
	 */
	public static int[] sortRowsByColumn(IDataTableColumn column, int[] rows) {
		// Single-element false arrays give ascending order with nulls first.
		return sortDecorated(List.of(CellOrder.key(column, rows)), new boolean[1], new boolean[1], rows);
	}

	/**
	 * Order {@code rows} by the {@code keys} present in {@code table} (most
	 * significant first, every key honouring its direction and nulls
	 * placement), ties keeping their incoming order.
	 */
	private static int[] sort(IDataTable table, List<ResolvedKey> keys, int[] rows) {
		DataTableMeta meta = table.getMetaData();
		List<CellOrder.Key> decorated = new ArrayList<>(keys.size());
		List<ResolvedKey> present = new ArrayList<>(keys.size());
		for (ResolvedKey key : keys) {
			int idx = meta.getColumnIndex(key.column());
			// A key whose column is missing from the table is dropped. Its flags are dropped too,
			// because reversed and nullsLast are built from present rather than keys. This keeps
			// the indices aligned with decorated.
			if (idx >= 0) {
				IDataTableColumn column = table.getColumn(idx);
				decorated.add(CellOrder.key(column, rows));
				present.add(key);
			}
		}
		int width = decorated.size();
		boolean[] reversed = new boolean[width];
		boolean[] nullsLast = new boolean[width];
		for (int k = 0; k < width; k++) {
			reversed[k] = present.get(k).descending();
			nullsLast[k] = present.get(k).nullsLast();
		}
		return sortDecorated(decorated, reversed, nullsLast, rows);
	}

	/**
	 * Stable sort of {@code rows} by the {@code decorated} keys and their
	 * {@code reversed} / {@code nullsLast} flags. A blank or missing cell
	 * goes before or after the others per {@code nullsLast}; two such cells
	 * tie on that key.
	 */
	private static int[] sortDecorated(List<CellOrder.Key> decorated, boolean[] reversed, boolean[] nullsLast,
			int[] rows) {
		int n = rows.length;
		int[] positions = new int[n];
		for (int i = 0; i < n; i++) {
			positions[i] = i;
		}
		// With no key present, positions stays the identity, so the output is a copy of rows in
		// their incoming order.
		if (!decorated.isEmpty()) {
			int width = decorated.size();
			CellOrder.Key[] byKey = decorated.toArray(CellOrder.Key[]::new);
			// The comparator sees positions into rows, not row ids. The keys were built from rows,
			// so they are indexed by position.
			stableSort(positions, (a, b) -> {
				for (int k = 0; k < width; k++) {
					boolean na = byKey[k].blankOrMissing(a);
					boolean nb = byKey[k].blankOrMissing(b);
					if (!na && !nb) {
						// Direction flips only the comparison of two present cells, by swapping
						// the operands. Negating the result could overflow on Integer.MIN_VALUE.
						int c = reversed[k] ? byKey[k].compare(b, a) : byKey[k].compare(a, b);
						if (c != 0) {
							return c;
						}
					} else if (!na || !nb) {
						// Exactly one of the two cells is blank here. When the blank one is a and
						// nulls go last, a sorts after b (1); when the blank one is a and nulls go
						// first, a sorts before b (-1). The mirrored cases follow the same rule.
						// The direction flag is not applied, so desc never moves nulls.
						return (na == nullsLast[k]) ? 1 : -1;
					}
				}
				// A tie on every key returns 0. The stable sort then keeps the rows' incoming
				// order.
				return 0;
			});
		}
		int[] out = new int[n];
		for (int i = 0; i < n; i++) {
			out[i] = rows[positions[i]];
		}
		return out;
	}

	/** Ranges of this size and under are insertion-sorted. */
	private static final int INSERTION_THRESHOLD = 16;

	/**
	 * A stable sort over {@code a} in place, ordered by {@code order}:
	 * equal keys keep their incoming order.
	 */
	static void stableSort(int[] a, IntBinaryOperator order) {
		// Arrays of length 0 or 1 are already sorted, and no scratch array is allocated for them.
		if (a.length > 1) {
			mergeSort(a, new int[a.length], 0, a.length, order);
		}
	}

	/** Sorts [from, to) of {@code a} through {@code scratch}; the merge is skipped when the two halves are already in order. */
	private static void mergeSort(int[] a, int[] scratch, int from, int to, IntBinaryOperator order) {
		if (to - from <= INSERTION_THRESHOLD) {
			for (int i = from + 1; i < to; i++) {
				int value = a[i];
				int j = i;
				// The scan stops at the first element that is not greater, using > 0 rather than
				// >= 0. Equal values therefore stay behind earlier ones, which keeps insertion
				// sort stable.
				while (j > from && order.applyAsInt(a[j - 1], value) > 0) {
					j--;
				}
				if (j < i) {
					System.arraycopy(a, j, a, j + 1, i - j);
					a[j] = value;
				}
			}
			return;
		}
		// The unsigned shift keeps the midpoint correct even when from + to overflows int.
		int middle = (from + to) >>> 1;
		mergeSort(a, scratch, from, middle, order);
		mergeSort(a, scratch, middle, to, order);
		// Halves already meeting in order need no merge.
		if (order.applyAsInt(a[middle - 1], a[middle]) <= 0) {
			return;
		}
		// The scratch copy covers only [from, to), so one scratch array the size of a serves every
		// recursion level.
		System.arraycopy(a, from, scratch, from, to - from);
		for (int i = from, left = from, right = middle; i < to; i++) {
			// Taking the left element when the order is <= 0 is what keeps the merge stable. With
			// < 0, equal keys from the right half would jump ahead.
			if (right >= to || (left < middle && order.applyAsInt(scratch[left], scratch[right]) <= 0)) {
				a[i] = scratch[left++];
			} else {
				a[i] = scratch[right++];
			}
		}
	}

}
