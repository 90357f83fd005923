package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A vector whose every row is a flat list. Element {@code i} is itself a {@link Vector} and its
 * value at the row becomes element {@code i} of the row list, stored as a
 * {@code List<IDataValue>}.
 *
 * <p>
 * Per-row materialisation is cached, unless the vector was built through
 * {@link #unmemoised(int, List)}.
 */
public final class ListVector implements Vector {

	private final List<Vector> elements;
	private final int rowCount;
	private @Nullable TypedValue @Nullable [] rowCache;
	private final boolean memoised;

	public ListVector(int rowCount, List<Vector> elements) {
		this(rowCount, elements, true);
	}

	private ListVector(int rowCount, List<Vector> elements, boolean memoised) {
		// Copying detaches this vector from later changes to the caller's list; List.copyOf also
		// rejects null elements.
		this.elements = List.copyOf(elements);
		this.rowCount = rowCount;
		this.memoised = memoised;
	}

	/**
	 * Builds a {@link ListVector} that bypasses the per-row cache, so every call rebuilds the row
	 * from the element vectors.
	 */
	public static ListVector unmemoised(int rowCount, List<Vector> elements) {
		return new ListVector(rowCount, elements, false);
	}

	public int rowCount() {
		return rowCount;
	}

	public List<Vector> elements() {
		return elements;
	}

	public int size() {
		return elements.size();
	}

	@Override
	public TypedValue value(int row) {
		if (!memoised) {
			return row(row);
		}
		// The cache is allocated on first read and sized to rowCount, so a memoised read outside
		// 0..rowCount-1 throws.
		@Nullable TypedValue[] cache = rowCache;
		if (cache == null) {
			cache = new @Nullable TypedValue[rowCount];
			rowCache = cache;
		}
		@Nullable TypedValue tv = cache[row];
		// A null slot means the row has not been built yet.
		if (tv == null) {
			tv = row(row);
			cache[row] = tv;
		}
		return tv;
	}

	private TypedValue row(int row) {
		List<IDataValue> cells = new ArrayList<>(elements.size());
		for (Vector element : elements) {
			cells.add(memberCell(element.value(row)));
		}
		// The row is tagged STRING to match declaredType(), and the list is immutable, so callers
		// cannot alter a cached row.
		return TypedValue.resolved(DataValueType.STRING, List.copyOf(cells));
	}

	/**
	 * Normalises a member's produced cell for storage in the row list:
	 *
	 * <ul>
	 * <li>Non-missing string cells are rebuilt as plain string values.
	 * <li>Non-missing resolved {@link Number}s without a source cell become numeric cells.
	 * <li>Everything else passes through untouched.
	 * </ul>
	 */
	private static IDataValue memberCell(TypedValue tv) {
		IDataValue cell = tv.cell();
		if (tv.missing() == null && cell.getType() == DataValueType.STRING) {
			return DataValues.of(cell.getValueAsString());
		}
		// A number that has a source cell returns that cell unchanged.
		if (tv.missing() == null && tv.sourceCell() == null && tv.resolved() instanceof Number n) {
			return DataValues.number(n);
		}
		return cell;
	}

	@Override
	public DataValueType declaredType() {
		return DataValueType.STRING;
	}
}
