package net.ralsania.corej.core.exec;

import java.util.Arrays;
import java.util.function.IntToLongFunction;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;

import org.jspecify.annotations.Nullable;

/**
 * The dedup of a possibly {@link RowMappedTable}-view table: its collapsed {@linkplain #table real-row table} plus
 * the {@linkplain #representative per-expanded-row → collapsed-row map}. The static selectors keep the
 * {@code RowMappedTable} check in the {@code exec} layer.
 *
 * <p>{@link #ofRepeating} is non-null only for an <em>actually</em> collapsing table (a {@link RowMappedTable} with
 * repeated representatives); a bijective view yields {@code null}.
 */
public final class RealRows {
    private final IDataTable table;
    private final IDataBufferNumeric representativeOf;
    private final int count;
    private final boolean repeats;

    private RealRows(IDataTable table, IDataBufferNumeric representativeOf, int count, boolean repeats) {
        this.table = table;
        this.representativeOf = representativeOf;
        this.count = count;
        this.repeats = repeats;
    }

    /**
     * The dedup for {@code table} when it is an <em>actually</em> collapsing {@link RowMappedTable} (a view with
     * repeated representatives), else {@code null} (a plain table, or a bijective view that does not collapse).
     */
    public static @Nullable RealRows ofRepeating(IDataTable table) {
        return table instanceof RowMappedTable m ? m.realRows().repeating() : null;
    }

    /** The real (collapsed) row count of {@code table}: a {@link RowMappedTable}'s dedup count, else its row count. */
    public static long count(IDataTable table) {
        return table instanceof RowMappedTable m ? m.realRows().count : table.getRowCount();
    }

    /** The collapsed real-row table. */
    public IDataTable table() {
        return table;
    }

    /** The real-row count. */
    public int count() {
        return count;
    }

    /** The collapsed (real) row an expanded (view) row folds into. */
    public int representative(int expandedRow) {
        return (int) representativeOf.getValueAsLong(expandedRow);
    }

    /** {@code this} for an actually-repeating (collapsing) table, else {@code null}. */
    private @Nullable RealRows repeating() {
        return repeats ? this : null;
    }

    /** Dedups {@code expanded} by the base rows {@code baseRowOf} maps it to, into the collapsed {@link RowMappedTable}. */
    static RealRows compute(RowMappedTable expanded, IntToLongFunction baseRowOf, long baseRows) {
        // Both the view's row count and the base-row count must fit in an int; toIntExact throws
        // on overflow instead of wrapping.
        int rows = Math.toIntExact(expanded.getRowCount());
        // Dedup by the backing base row; map each base row to a compact slot in first-seen order.
        int[] firstSeen = new int[Math.toIntExact(baseRows)];
        // -1 marks a base row not yet seen; compact slots start at 0, so any negative value means
        // unassigned.
        Arrays.fill(firstSeen, -1);
        // The range is 0..rows-1 because every stored slot and representative row index is below
        // rows; max keeps the range valid for an empty view.
        IDataBufferNumeric representativeOf = DataBufferFactory.get().createForRange(0L, Math.max(0L, rows - 1L));
        representativeOf.setExpectedSize(rows);
        IDataBufferNumeric representatives = DataBufferFactory.get().createForRange(0L, Math.max(0L, rows - 1L));
        int distinct = 0;
        for (int r = 0; r < rows; r++) {
            // Each base row must lie in 0..baseRows-1, or the firstSeen lookup fails. For base
            // rows 7,3,7 the slots are 0,1,0 and the representatives are view rows 0,1.
            int base = Math.toIntExact(baseRowOf.applyAsLong(r));
            int seen = firstSeen[base];
            if (seen < 0) {
                seen = distinct++;
                firstSeen[base] = seen;
                representatives.addValue(r);
            }
            representativeOf.addValue(seen);
        }
        // When every view row hits a distinct base row, the slot map is the identity. It is
        // dropped and the view is kept as the table, so ofRepeating yields null.
        if (distinct == rows) {
            // A bijective view: nothing collapses, so return a non-repeating dedup over the view itself.
            return new RealRows(expanded, DataBufferFactory.get().createForRange(0L, 0L), distinct, false);
        }
        // The collapsed table maps each slot to its first view row, and representativeOf maps
        // every view row back to its slot.
        return new RealRows(new RowMappedTable(expanded, representatives), representativeOf, distinct, true);
    }
}
