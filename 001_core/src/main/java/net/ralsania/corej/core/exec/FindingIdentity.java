package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Per-row identity of a finding, so one check's several findings stay distinct by their output
 * values: besides the real row and column, each output that is a joined column or a per-row
 * $-binding contributes its value at the row. Resolved once from the output variables.
 */
final class FindingIdentity {

	/** Sentinel for an output column a row lacks — distinct from a missing value. */
	private static final Object ABSENT = new Object();

	/** One output's identity contributor, read per row. */
	private sealed interface Entry permits Joined, PerRowBinding {
		/**
		 * The returned object is compared by equals inside Key, so entries must return value-like
		 * objects.
		 */
		Object identityAt(IDataTable aTable, int aRow);
	}

	/** An output column read through a join lookup off its qualifying dataset. */
	private record Joined(JoinLookup aLookup, String aColumn) implements Entry {
		@Override
		public Object identityAt(IDataTable aTable, int aRow) {
			// Checking the column first keeps a row without the joined column distinct from a row
			// whose joined value is missing.
			if (!aLookup.hasColumn(aTable, aRow, aColumn))
				return ABSENT;
			return cellIdentity(aLookup.lookupValue(aTable, aRow, aColumn, false));
		}
	}

	/**
	 * An output $-binding held as a per-row {@link Vector}: its identity is the row's cell identity,
	 * or, when the row resolves to a collection, the collection itself.
	 */
	private record PerRowBinding(Vector aVector) implements Entry {
		@Override
		public Object identityAt(IDataTable aTable, int aRow) {
			final TypedValue value = aVector.value(aRow);
			// A row resolving to a collection contributes the collection, so equality follows its
			// members.
			return value.resolved() instanceof Collection<?> members ? members : cellIdentity(value.cell());
		}
	}

	/** Identity of one coordinate; the realRow / column keep distinct coordinates distinct. */
	record Key(long realRow, @Nullable String column, @Nullable List<Object> cells) {}

	private final Entry[] entries;

	private FindingIdentity(Entry[] aEntries) {
		entries = aEntries;
	}

	static FindingIdentity of(EvaluationContext aCtx, List<String> aOutputVars) {
		if (aOutputVars == null || aOutputVars.isEmpty())
			return new FindingIdentity(new Entry[0]);
		final List<Entry> out = new ArrayList<>();
		for (final String name : RuleRunner.resolveOutputEntries(aOutputVars, aCtx)) {
			final Entry entry = entryOf(aCtx, name);
			if (entry != null)
				out.add(entry);
		}
		return new FindingIdentity(out.toArray(Entry[]::new));
	}

	private static @Nullable Entry entryOf(EvaluationContext aCtx, String aName) {
		if (aName.startsWith("$")) {
			// A compiled binding contributes its reported hand-over value; only a Vector counts.
			final Object raw = aCtx.getVariables().get(aName);
			// A compiled binding is asked for its reported value; anything not a Vector, such as a
			// scalar, adds nothing per row.
			final Object value = raw instanceof BindingValue compiled
					? compiled.reportedHandOver(aCtx)
					: raw;
			return value instanceof Vector perRow ? new PerRowBinding(perRow) : null;
		}
		final String qualifier = MatchDataset.qualifierOf(aName);
		if (qualifier != null) {
			final JoinLookup lookup = aCtx.joins().get(qualifier);
			// Strips the qualifier and its one-character separator: "AE.AETERM" with qualifier
			// "AE" gives "AETERM".
			return lookup == null ? null : new Joined(lookup, aName.substring(qualifier.length() + 1));
		}
		return null; // an unqualified column contributes nothing to the identity
	}

	Key at(IDataTable aTable, int aRow, long aRealRow, @Nullable String aColumn) {
		// With no identity entries, cells stay null, so findings differ only by row and column.
		if (entries.length == 0)
			return new Key(aRealRow, aColumn, null);
		final Object[] cells = new Object[entries.length];
		for (int i = 0; i < cells.length; i++)
			cells[i] = entries[i].identityAt(aTable, aRow);
		// Wrapped unmodifiable because the list is part of a record key used for equality.
		return new Key(aRealRow, aColumn, Collections.unmodifiableList(Arrays.asList(cells)));
	}

	/**
	 * The identity contribution of one cell: its string value, or for a missing cell its
	 * {@link MissingValue} identity, so missing cells of different types stay distinct.
	 */
	static Object cellIdentity(IDataValue aCell) {
		final MissingValue missing = TypedValue.missingIdentityOf(aCell);
		// A missing cell yields its typed missing identity, so it never equals a cell whose string
		// happens to match.
		return missing != null ? missing : aCell.getValueAsString();
	}
}
