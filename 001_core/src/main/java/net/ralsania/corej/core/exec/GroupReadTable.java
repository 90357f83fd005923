package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

import net.ralsania.corej.core.expr.eval.DataValues;
import net.ralsania.corej.core.expr.eval.IsoDurationBounds;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The table group readers run on: the base table with only the columns a group operation's operands
 * name appended — joined columns and SUPP qualifiers resolved from the evaluation context, or bound
 * per-row value vectors.
 */
public final class GroupReadTable extends AbstractDataTable {

	/** The operators that read a group of rows. */
	public static final Set<String> GROUP_OPERATORS = Set.of(
			"is_unique_set", "has_multiple_values_for", "present_on_multiple_rows_within",
			"is_inconsistent_across_dataset", "is_unique_relationship", "has_same_values",
			"empty_within_except_last_row", "has_next_corresponding_record", "is_sorted_by",
			"is_last_in_group", "has_mixed_emptiness_within_group", "contains_all",
			"inconsistent_enumerated_columns", "max", "max_date", "min_date", "record_count",
			"distinct", "sequence", "is_not_unique_member_set");

	/** The {@link #GROUP_OPERATORS} except {@code inconsistent_enumerated_columns}. */
	public static final Set<String> REAL_ROW_OPERATORS = GROUP_OPERATORS.stream()
			.filter(name -> !"inconsistent_enumerated_columns".equals(name))
			.collect(Collectors.toUnmodifiableSet());

	private static final String VALUE_COLUMN_PREFIX = "#value";

	private final IDataTable base;
	private final int baseColumns;
	private final IDataTableColumn[] extra;

	private GroupReadTable(IDataTable aBase, DataTableMeta aMeta, IDataTableColumn[] aExtra) {
		base = aBase;
		baseColumns = aBase.getMetaData().getColumnCount();
		extra = aExtra;
		setMetaData(aMeta);
	}

	/** The table backing {@code aColumn}; null for the appended columns. */
	public @Nullable IDataTable baseFor(int aColumn) {
		// Indexes below the base width belong to the base; appended columns sit after them in
		// resolution order.
		return aColumn < baseColumns ? base : null;
	}

	/** Resolves {@code aNames} against the context (a no-op when all resolve on the base). */
	public static IDataTable of(EvaluationContext aCtx, @Nullable String... aNames) {
		return of(aCtx, Arrays.asList(aNames));
	}

	/**
	 * Resolves {@code aNames} against the context, returning a view that exposes the base columns plus
	 * only those names that are not base columns and resolve as a joined or SUPP column. Order is
	 * resolution order, so the appended columns are deterministic.
	 */
	public static IDataTable of(EvaluationContext aCtx, Collection<? extends @Nullable String> aNames) {
		final IDataTable table = aCtx.getTable();
		final DataTableMeta meta = table.getMetaData();
		List<String> added = null;
		List<Merged> merged = null;
		for (final String name : aNames) {
			// Skips nulls, base columns and repeats, so each appended name appears once and base
			// columns are never shadowed.
			if (name == null || meta.getColumnIndex(name) >= 0 || added != null && added.contains(name))
				continue;
			final Merged column = resolve(aCtx, table, name);
			if (column == null)
				continue;
			if (added == null) {
				added = new ArrayList<>(2);
				merged = new ArrayList<>(2);
			}
			added.add(name);
			merged.add(column);
		}
		// When nothing resolves the base table itself is returned, not a wrapper.
		if (added == null || merged == null)
			return table;

		// Base column metadata is kept in place and appended columns follow, matching the index
		// split used by the cell reads.
		final List<DataTableColumnMeta> metas = new ArrayList<>(Arrays.asList(meta.getColumns()));
		final IDataTableColumn[] columns = new IDataTableColumn[merged.size()];
		for (int i = 0; i < columns.length; i++) {
			final String name = added.get(i);
			// The appended column's index is its position in the column list
			metas.add(DataTableColumnMeta.builder().index(metas.size()).name(name).label(name)
					.type(merged.get(i).type()).build());
			columns[i] = merged.get(i).column();
		}
		final DataTableMeta grown = meta.toBuilder()
				.columns(metas.toArray(DataTableColumnMeta[]::new))
				.build();
		return new GroupReadTable(table, grown, columns);
	}

	/**
	 * A value-key column name on {@code aTable} for a reserved slot: {@code #valueN}, suffixed with
	 * {@code '#'} until the table has no such column, so it never collides with an existing column.
	 */
	public static String valueColumnName(IDataTable aTable, int aIndex) {
		final DataTableMeta meta = aTable.getMetaData();
		final StringBuilder name = new StringBuilder(VALUE_COLUMN_PREFIX).append(aIndex);
		// Appending '#' repeats until free: with "#value0" taken, "#value0#" is tried next.
		while (meta.getColumnIndex(name.toString()) >= 0)
			name.append('#');
		return name.toString();
	}

	/**
	 * Appends the bound per-row {@link Vector}s to {@code aTable} as columns named {@code aNames}
	 * (via {@link VectorColumn}).
	 */
	public static IDataTable withValues(IDataTable aTable, List<String> aNames, List<Vector> aVectors,
			List<Boolean> aHullKeyed) {
		if (aNames.isEmpty())
			return aTable;
		final DataTableMeta meta = aTable.getMetaData();
		final List<DataTableColumnMeta> metas = new ArrayList<>(Arrays.asList(meta.getColumns()));
		final IDataTableColumn[] columns = new IDataTableColumn[aNames.size()];
		for (int i = 0; i < columns.length; i++) {
			// Names are expected to come from valueColumnName; a taken name is refused rather than
			// shadowing a base column.
			if (meta.getColumnIndex(aNames.get(i)) >= 0)
				throw new GroupSplice.GroupSpliceException("the value key column " + aNames.get(i)
						+ " collides with a column of the table — a reserved name must be free");
			final Vector vector = aVectors.get(i);
			// An all-missing vector declares MISSING, which is not a key type; it is typed as STRING
			final DataValueType type = vector.declaredType() == DataValueType.MISSING
					? DataValueType.STRING
					: vector.declaredType();
			metas.add(DataTableColumnMeta.builder().index(metas.size()).name(aNames.get(i))
					.label(aNames.get(i)).type(type).build());
			// A slot the caller declared hull-keyed reads duration values as their closed hull
			columns[i] = new VectorColumn(aTable, vector, aHullKeyed.get(i));
		}
		final DataTableMeta grown = meta.toBuilder().columns(metas.toArray(DataTableColumnMeta[]::new)).build();
		return new GroupReadTable(aTable, grown, columns);
	}

	/**
	 * Whether none of {@code aNames} resolves to an appended column: each is either a base-table
	 * column or resolves as no joined or SUPP column.
	 */
	public static boolean readsOnlyItsOwnColumns(EvaluationContext aCtx, Collection<String> aNames) {
		final IDataTable table = aCtx.getTable();
		final DataTableMeta meta = table.getMetaData();
		for (final String name : aNames)
			if (meta.getColumnIndex(name) < 0 && resolve(aCtx, table, name) != null)
				return false;
		return true;
	}

	/**
	 * {@link #of} widened by positional enumeration: the names {@code name1..name99} also resolve,
	 * contiguously, stopping at the first that does not. A null {@code aName} returns the context's
	 * table unchanged.
	 *
	 * @param aName the plain name of the enumerated family, or null
	 * @return the view exposing the family's columns
	 */
	public static IDataTable ofEnumerated(EvaluationContext aCtx, @Nullable String aName) {
		if (aName == null)
			return aCtx.getTable();
		final IDataTable table = aCtx.getTable();
		final List<String> names = new ArrayList<>();
		names.add(aName); // the plain member
		// Enumeration stops at the first gap: with name1 and name2 but no name3, name4 is never
		// probed.
		for (int n = 1; n <= 99; n++) {
			final String expanded = aName + n;
			if (table.getMetaData().getColumnIndex(expanded) < 0 && resolve(aCtx, table, expanded) == null)
				break;
			names.add(expanded);
		}
		// Each expanded name goes through of again, which drops those already on the base table.
		return of(aCtx, names);
	}

	/** A resolved append: the column and its declared type. */
	private record Merged(IDataTableColumn column, DataValueType type) {}

	/** Resolves one name as a joined or SUPP column; null when it resolves as neither. */
	private static @Nullable Merged resolve(EvaluationContext aCtx, IDataTable aTable, String aName) {
		final String qualifier = MatchDataset.qualifierOf(aName);
		if (qualifier != null) {
			// The joined path — the keyed lookup off the qualifying dataset
			final JoinLookup lookup = aCtx.joins().get(qualifier);
			final String column = aName.substring(qualifier.length() + 1);
			// A join with no row holding the column is not appended, so the name resolves as
			// absent.
			if (lookup == null || lookup.lacksColumnOnEveryRow(column))
				return null;
			final DataValueType type = lookup.declaredTypeOf(column);
			return new Merged(new JoinedColumn(aTable, lookup, column),
					type == DataValueType.MISSING ? DataValueType.STRING : type);
		}
		// The SUPP path
		final IDataTableColumn qColumn = aCtx.suppQualifier(aName);
		return qColumn == null ? null : new Merged(qColumn, suppType(aCtx, aName));
	}

	/** The qualifier's declared type — its merged-view column, which carries it. */
	private static DataValueType suppType(EvaluationContext aCtx, String aName) {
		final MergedEvaluation.Built built = Objects
				.requireNonNull(aCtx.getMergedView(), "a SUPP qualifier is read only on a merged view");
		return built.view().getMetaData().getColumn(built.view().getColumnIndex(aName)).getType();
	}

	/** A joined column presented in the base table's geometry (same row space). */
	private static final class JoinedColumn extends AbstractDataTableColumn {
		private final IDataTable primary;
		private final LongFunction<IDataValue> reader;

		private JoinedColumn(IDataTable aPrimary, JoinLookup aLookup, String aColumn) {
			// -1 marks a synthetic column with no position of its own in a source table.
			super(-1);
			primary = aPrimary;
			// The reader is built once per column and reused for every row read.
			reader = aLookup.columnReader(aPrimary, aColumn, false);
		}

		@Override
		public long getRowCount() {
			return primary.getRowCount();
		}

		@Override
		public @Nullable Object getValue(long aRow) {
			return getDataValue(aRow).getValue();
		}

		@Override
		public IDataValue getDataValue(long aRow) {
			return reader.apply(aRow);
		}
	}

	/**
	 * A bound {@link Vector} presented as a column in the base table's geometry. A missing value is
	 * returned as its cell; a collection value is rejected, because a key member must yield one value
	 * per row. In a {@link #hullKeyed} column a value with an ISO duration hull reads as its rendered
	 * closed hull ({@link IsoDurationBounds#renderHull}).
	 */
	private static final class VectorColumn extends AbstractDataTableColumn {
		private final IDataTable primary;
		private final Vector vector;
		private final boolean hullKeyed;

		private VectorColumn(IDataTable aPrimary, Vector aVector, boolean aHullKeyed) {
			super(-1); // synthetic positional index, as JoinedColumn's
			primary = aPrimary;
			vector = aVector;
			hullKeyed = aHullKeyed;
		}

		@Override
		public long getRowCount() {
			return primary.getRowCount();
		}

		@Override
		public @Nullable Object getValue(long aRow) {
			return getDataValue(aRow).getValue();
		}

		@Override
		public IDataValue getDataValue(long aRow) {
			// Rows are int-indexed in the vector, so a row index above int range does not fit.
			final TypedValue tv = vector.value((int) aRow);
			final IDataValue cell = tv.cell();
			// A missing value is returned before the collection and hull checks, so it never
			// throws.
			if (tv.isMissing())
				return cell;
			if (tv.resolved() instanceof Collection)
				throw new GroupSplice.GroupSpliceException("a value key member answered a list at row "
						+ (aRow + 1) + " — a list is not a key component; key on one value per row");
			if (hullKeyed) {
				final IsoDurationBounds.Hull hull = IsoDurationBounds.hull(cell.getValueAsString());
				if (hull != null)
					return DataValues.of(IsoDurationBounds.renderHull(hull.lower(), hull.upper()));
			}
			return cell;
		}
	}

	@Override
	public long getRowCount() {
		return base.getRowCount();
	}

	/** Cell reads delegate to {@code base}, so its content generation is this table's source. */
	protected long sourceContentGeneration() {
		// Appended columns are derived from the context, so only the base's generation tracks
		// content changes.
		return base.contentGeneration();
	}

	@Override
	public @Nullable Object getValue(long aRow, int aColumn) {
		return aColumn < baseColumns ? base.getValue(aRow, aColumn) : extra[aColumn - baseColumns].getValue(aRow);
	}

	@Override
	public IDataValue getDataValue(long aRow, int aColumn) {
		return aColumn < baseColumns
				? base.getDataValue(aRow, aColumn)
				: extra[aColumn - baseColumns].getDataValue(aRow);
	}

	@Override
	public IDataTableColumn getColumn(int aColumn) {
		// Base columns delegate to the base table; only the appended columns use the default
		return aColumn < baseColumns ? base.getColumn(aColumn) : super.getColumn(aColumn);
	}

	@Override
	public boolean isSupplied(long aRow, int aColumn) {
		// The appended columns always count as supplied; base columns ask the base table
		return aColumn >= baseColumns || base.isSupplied(aRow, aColumn);
	}

	@Override
	public long getRealRowIndex(long aRowIndex) {
		// The view rebuilds no row geometry, so the mapping is the base's
		return base.getRealRowIndex(aRowIndex);
	}
}
