package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.MergedPart;
import net.ralsania.datatable.merge.MergedTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The {@link JoinLookup} of one part of a merged view: it exposes this part's
 * slice of the view's columns, resolving a name against the part's qualified
 * columns ({@code <qualifier>.<name>}). A cell the view did not supply reads
 * the column type's default; a flagged column throws a
 * {@link MergeErrorReadException} when read.
 */
final class MergedViewLookup implements JoinLookup {

    /** Merged column name to the message of the error raised when that
     *  column is read. Such columns resolve to an encoded index, see
     *  {@link #FLAGGED_OFFSET}. */
    private final Map<String, String> flagged;

    /** The part's declared {@code Encoding}, or {@code null} to fall back
     *  to the source table's own. */
    @Nullable
    private final String encoding;
    private final MergedTable view;
    private final MergedPart part;
    private final DataTableMeta meta;
    private final IDataTable source;
    /**
     * Caches each requested name's resolved code, including -1 for "no column" and the negative
     * flagged codes, so each name is resolved once.
     */
    private final ConcurrentHashMap<String, Integer> columns = new ConcurrentHashMap<>();

    /** The part owning a merged column index; {@link #resolve} accepts only
     *  columns this part itself owns. */
    private final IntFunction<@Nullable MergedPart> partOf;

    /** Whether a row of this part reads the FOLLOWING row of the view
     *  (wrapping to row 0 after the last one). */
    private final boolean shifted;

    /**
     * Stores the collaborators only; column names are resolved lazily, on first read, and then
     * cached.
     */
    MergedViewLookup(MergedTable aView, MergedPart aPart,
            IntFunction<@Nullable MergedPart> aPartOf, boolean aShifted,
            Map<String, String> aFlagged, @Nullable String aEncoding, IDataTable aSource) {
        this.view = aView;
        this.part = aPart;
        this.partOf = aPartOf;
        this.meta = aView.getMetaData();
        this.shifted = aShifted;
        this.flagged = aFlagged;
        this.encoding = aEncoding;
        // Fails at construction, so every later source-table read can assume a table is present.
        Objects.requireNonNull(aSource, "a merged part has its source table");
        this.source = aSource;
    }

    /** Whether the named column of the part's source table exists and its
     *  content is blank. */
    @Override
    public boolean sourceColumnIsBlank(String aColumnName) {
        int idx = source.getMetaData().getColumnIndex(aColumnName);
        return idx >= 0 && source.getColumnContent(idx).isBlank();
    }

    /** The part's declared {@code Encoding}, else the source table's
     *  {@code Encoding} metadata. */
    @Override
    public @Nullable String declaredEncoding() {
        if (this.encoding != null) {
            return this.encoding;
        }
        Object declared = this.source.getMetaData().getMetaData("Encoding");
        return declared == null ? null : declared.toString();
    }

    private int column(String name) {
        // computeIfAbsent keeps concurrent readers from storing different codes for the same name.
        return this.columns.computeIfAbsent(name, this::resolve);
    }

    /** Codes below -1 mark a flagged column: its index is
     *  {@code FLAGGED_OFFSET - code}; -1 marks no column. */
    private static final int FLAGGED_OFFSET = -2;

    private static int index(int code) {
        // Decodes a flagged code back to its column index, e.g. column 5 is stored as -2 - 5 = -7
        // and index(-7) = -2 - (-7) = 5. Column 0 maps to -2, so no index collides with -1.
        return code >= -1 ? code : FLAGGED_OFFSET - code;
    }

    private Integer resolve(String name) {
        // Only the qualified form is looked up; a bare name that happens to exist in the view is
        // not matched.
        int i = this.meta.getColumnIndex(part.qualifier() + "." + name);
        // A qualified column owned by another part is not this part's column.
        MergedPart owner = i < 0 ? null : this.partOf.apply(i);
        // A qualified name whose column is owned by another part, or by no part, reads as absent
        // (-1).
        if (owner == null || !owner.qualifier().equals(part.qualifier())) {
            return -1;
        }
        // Flagging is keyed by the merged column name, not by the name the caller asked for.
        return this.flagged.containsKey(this.meta.getColumn(i).getName())
                ? FLAGGED_OFFSET - i : i;
    }

    /** The error for reading a flagged column, carrying its name and the
     *  recorded message. */
    private MergeErrorReadException flaggedRead(int code) {
        String merged = this.meta.getColumn(index(code)).getName();
        // String.valueOf turns a missing message into the text "null" rather than failing.
        return new MergeErrorReadException(merged, String.valueOf(this.flagged.get(merged)));
    }

    /** The part's own columns, described as their source columns. */
    @Override
    public List<DataTableColumnMeta> columns() {
        // Sized for every column of the part; the matched flag, when skipped, leaves one slot
        // unused.
        List<DataTableColumnMeta> out = new ArrayList<>(part.columnCount());
        for (int i = part.firstColumn();
                i < part.firstColumn() + part.columnCount(); i++) {
            // The matched flag is not a column of the part's source dataset.
            if (i == part.matchedColumn()) {
                continue;
            }
            out.add(sourceMeta(i));
        }
        return out;
    }

    /**
     * The meta of one merged column as its source column: renamed to the
     * source column name and indexed relative to the owning part's first
     * column.
     */
    private DataTableColumnMeta sourceMeta(int idx) {
        DataTableColumnMeta merged = meta.getColumn(idx);
        String name = String.valueOf(Objects.requireNonNull(
                merged.getMetaData("MERGED_SOURCE_COLUMN"),
                "a part's merged column names its source column"));
        return DataTableColumnMeta.builderFrom(merged).name(name)
                .index(idx - Objects.requireNonNull(partOf.apply(idx)).firstColumn()).build();
    }

    /**
     * The view row whose values this part's row reads — the row itself, or
     * for a shifted part the following row, wrapping to row 0.
     */
    private long row(long row) {
        // For a 5-row view, row 4 reads row 0. A view of zero rows makes the modulo throw an
        // ArithmeticException.
        return this.shifted ? (row + 1) % view.getRowCount() : row;
    }

    @Override
    public IDataValue lookupValue(IDataTable primaryTable, long row, String columnName,
            boolean numericExpected) {
        // The flagged check comes before the absent-value branch, so a flagged column always
        // throws and never reads as absent.
        int idx = column(columnName);
        if (idx < 0) {
            if (idx < -1) {
                throw flaggedRead(idx);
            }
            return JoinLookup.absentJoinedColumnValue(numericExpected);
        }
        // Supply is tested on the mapped row, because that is the row whose value is returned.
        long r = row(row);
        // An unsupplied cell reads the column type's default.
        if (!view.isSupplied(r, idx)) {
            return DataValueSupport.defaultForType(meta.getColumn(idx).getType());
        }
        return view.getDataValue(r, idx);
    }

    @Override
    public LongFunction<IDataValue> columnReader(IDataTable primaryTable,
            String columnName, boolean numericExpected) {
        int idx = column(columnName);
        // The reader is still returned; the error is raised only when a row is actually read.
        if (idx < -1) {
            return l -> {
                throw flaggedRead(idx);
            };
        }
        if (idx < 0) {
            // The absent value is built once and shared by every row.
            IDataValue absent = JoinLookup.absentJoinedColumnValue(numericExpected);
            return l -> absent;
        }
        // Looked up once here, not on every row.
        DataValueType type = meta.getColumn(idx).getType();
        if (this.shifted) {
            return row -> {
                long r = row(row);
                // Unsupplied cells read the column type's default.
                return view.isSupplied(r, idx) ? view.getDataValue(r, idx)
                        : DataValueSupport.defaultForType(type);
            };
        }
        // The unshifted reader skips the row mapping and reads the requested row directly.
        return row -> view.isSupplied(row, idx) ? view.getDataValue(row, idx)
                : DataValueSupport.defaultForType(type);
    }

    @Override
    public boolean hasColumn(IDataTable primaryTable, long row, String columnName) {
        if (columnName == null) {
            return false;
        }
        // Flagged columns count as present, since only -1 means "no column".
        return column(columnName) != -1;
    }

    @Override
    public boolean lacksColumnOnEveryRow(String columnName) {
        // Also false for flagged columns, which exist even though reading them throws.
        return column(columnName) == -1;
    }

    @Override
    public DataValueType declaredTypeOf(String columnName) {
        // Decoding first lets a flagged column report its declared type instead of MISSING.
        int idx = index(column(columnName));
        return idx < 0 ? DataValueType.MISSING : meta.getColumn(idx).getType();
    }

    @Override
    public boolean matchedRow(IDataTable primaryTable, long row) {
        // A negative index means the part has no matched-flag column at all.
        int flag = part.matchedColumn();
        if (flag < 0) {
            throw new IllegalStateException("the merged part " + part.qualifier()
                    + " carries no matched flag");
        }
        // The flag is read on the (possibly shifted) view row.
        return Boolean.TRUE.equals(view.getValue(row(row), flag));
    }

    @Override
    public String getDatasetName() {
        // Reports the part's source name, not the merged view's name.
        return part.source();
    }
}
