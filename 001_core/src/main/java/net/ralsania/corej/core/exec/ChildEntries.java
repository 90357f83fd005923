package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.merge.ChildMergeSpec;
import net.ralsania.datatable.merge.JoinToken;
import net.ralsania.datatable.merge.JoinType;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Child match-dataset entries. {@link #hasChildEntry} is the classing predicate; {@link #spec} builds the join
 * declaration from the primary's IDVAR/IDVARVAL columns, with an authored keys list overriding the canonical keys.
 * {@link #withPointerTokens} re-renders {@code IDVARVAL} pointer values to the join tokens they match as, when the
 * parent carries the pointed-to variable numerically.
 */
public final class ChildEntries {

    /**
     * Used when the applicable entry has no keys or an empty keys list.
     */
    private static final List<String> CANONICAL_CHILD_KEYS = List.of("USUBJID", "IDVAR", "IDVARVAL");
    private static final String IDVAR = "IDVAR";
    private static final String IDVARVAL = "IDVARVAL";
    private static final String RDOMAIN = "RDOMAIN";

    private ChildEntries() {
        // static utility
    }

    /** Whether a match-dataset list has at least one child entry. */
    public static boolean hasChildEntry(@Nullable List<MatchDataset> entries) {
        if (entries == null) {
            return false;
        }
        for (var md : entries) {
            if (md != null && Boolean.TRUE.equals(md.getChild())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the {@link ChildMergeSpec} for a child entry: the primary's IDVAR and IDVARVAL columns are the pointer,
     * RDOMAIN (or the parent implied by a SUPP/SQAP name) the parent, and the entry's own cardinality rides the spec.
     * Returns {@code null} when there is no child entry, the primary lacks the pointer columns, the keys do not carry
     * the pointer, or no parent can be determined.
     */
    static @Nullable ChildMergeSpec spec(@Nullable List<MatchDataset> entries, IDataTable primary) {
        if (entries == null || !hasChildEntry(entries)) {
            return null;
        }
        var meta = primary.getMetaData();
        if (meta.getColumnIndex(IDVAR) < 0 || meta.getColumnIndex(IDVARVAL) < 0) {
            return null;
        }
        var entry = applicableEntry(entries, meta.getName());
        var keys = entry == null || entry.getKeys() == null || entry.getKeys().isEmpty()
                ? CANONICAL_CHILD_KEYS
                : entry.getKeys();
        // One pointer column among the keys is enough; both are removed from the subject keys
        // below.
        if (!keys.contains(IDVAR) && !keys.contains(IDVARVAL)) {
            // The match relationship runs on the per-row pointer, so the keys must carry it.
            return null;
        }
        var subjectKeys = new ArrayList<String>(keys.size());
        for (var k : keys) {
            if (!IDVAR.equals(k) && !IDVARVAL.equals(k)) {
                subjectKeys.add(k);
            }
        }
        String fixedParent = null;
        // Only without an RDOMAIN column does the parent need fixing by name; with one, the parent
        // comes per row.
        if (meta.getColumnIndex(RDOMAIN) < 0) {
            // No pointer-domain column: the parent is implied by a SUPP/SQAP name, else there is no join.
            fixedParent = implicitParent(meta.getName());
            if (fixedParent == null) {
                return null;
            }
        }
        return ChildMergeSpec.builder()
                .parentDataset(fixedParent)
                .subjectKeys(subjectKeys)
                .joinType(JoinType.LEFT)
                .cardinality(entry == null ? null : entry.cardinality())
                .build();
    }

    /**
     * The child entry naming the primary's dataset, exactly or as a {@code --}-suffixed prefix pattern, else the first
     * declared child entry.
     */
    private static @Nullable MatchDataset applicableEntry(List<MatchDataset> entries, @Nullable String primaryName) {
        MatchDataset first = null;
        for (var md : entries) {
            if (md == null || !Boolean.TRUE.equals(md.getChild())) {
                continue;
            }
            if (first == null) {
                first = md;
            }
            var name = md.getName();
            if (name != null
                    && primaryName != null
                    && (name.equals(primaryName)
                            || (name.endsWith("--")
                                    && primaryName.startsWith(name.substring(0, name.length() - 2))))) {
                return md;
            }
        }
        // With no name match, the first child entry in order applies, even if it names another
        // dataset.
        return first;
    }

    /** The parent split name a SUPP/SQAP qualifier file points at, or {@code null} for any other name. */
    private static @Nullable String implicitParent(@Nullable String name) {
        // Names must be longer than four characters so the prefix leaves a split name; "SUPP"
        // alone has no parent.
        if (name != null && name.length() > 4 && (name.startsWith("SUPP") || name.startsWith("SQAP"))) {
            return SplitDatasetUtil.unsplitName(name.substring(4));
        }
        return null;
    }

    /**
     * Returns {@code primary} with every pointer (IDVARVAL) cell whose join token differs from its text re-rendered
     * to that token, the token depending on whether the pointed-to parent column is numeric. Returns {@code primary}
     * unchanged when the pointer columns are absent or no cell changed.
     */
    static IDataTable withPointerTokens(
            IDataTable primary, ChildMergeSpec spec, net.ralsania.datatable.merge.DatasetResolver parents) {
        var meta = primary.getMetaData();
        var idvarCol = meta.getColumnIndex(spec.getIdvarColumn());
        var valueCol = meta.getColumnIndex(spec.getIdvarvalColumn());
        // A fixed-parent spec ignores RDOMAIN; otherwise RDOMAIN must be present.
        var fixed = spec.getParentDataset();
        // -1 marks RDOMAIN as unused when the parent is fixed.
        var rdomainCol = fixed == null ? meta.getColumnIndex(spec.getRdomainColumn()) : -1;
        if (idvarCol < 0 || valueCol < 0 || fixed == null && rdomainCol < 0) {
            return primary;
        }
        // Fails with ArithmeticException for tables beyond the int row range.
        var rows = Math.toIntExact(primary.getRowCount());
        // The pointer kind is decided per distinct (parent domain, IDVAR) pair; rows whose parent or column
        // cannot be resolved stay untouched.
        var byDomain = new HashMap<String, Optional<IDataTable>>();
        var numericByPointer = new HashMap<String, Optional<Boolean>>();
        var changedRows = new int[0];
        var tokens = new String[0];
        var changed = 0;
        var values = primary.getColumn(valueCol);
        for (var r = 0; r < rows; r++) {
            var raw = values.getDataValue(r);
            if (raw.isMissingOrInvalid()) {
                continue;
            }
            var domain = fixed != null ? fixed : text(primary, rdomainCol, r);
            var idvar = text(primary, idvarCol, r);
            if (domain == null || idvar == null) {
                continue;
            }
            // The NUL separator keeps pairs apart, so "AB"+"C" and "A"+"BC" get separate keys;
            // case is folded on both parts.
            var key = domain.toUpperCase(Locale.ROOT) + "\0" + idvar.toUpperCase(Locale.ROOT);
            // Unresolvable pairs are cached as empty, so each pair's parent and column are looked
            // up once.
            var numeric = numericByPointer
                    .computeIfAbsent(key, k -> pointerKind(byDomain, parents, domain, idvar))
                    .orElse(null);
            if (numeric == null) {
                continue;
            }
            var text = raw.getValueAsString();
            var token = JoinToken.normalize(text, numeric);
            // Only cells whose token differs are recorded, so an unchanged table is returned as
            // the same instance.
            if (token != null && !token.equals(text)) {
                if (changed == changedRows.length) {
                    // Grows the parallel arrays by doubling from at least 8, keeping tokens
                    // aligned with changedRows.
                    changedRows = Arrays.copyOf(changedRows, Math.max(8, changed * 2));
                    tokens = Arrays.copyOf(tokens, changedRows.length);
                }
                changedRows[changed] = r;
                tokens[changed] = token;
                changed++;
            }
        }
        if (changed == 0) {
            return primary;
        }
        var columns = meta.getColumnCount();
        var cols = new IDataTableColumn[columns];
        for (var c = 0; c < columns; c++) {
            // Only the pointer column is replaced; the others are shared with the primary.
            cols[c] = c == valueCol
                    ? new TokenColumn(
                            c, values, Arrays.copyOf(changedRows, changed), Arrays.copyOf(tokens, changed))
                    : primary.getColumn(c);
        }
        return new ColumnCachedDataTable(meta, cols);
    }

    /** Whether the parent carries {@code idvar} as a number, or empty when the parent or column is absent. */
    private static Optional<Boolean> pointerKind(
            Map<String, Optional<IDataTable>> byDomain,
            net.ralsania.datatable.merge.DatasetResolver parents,
            String domain,
            String idvar) {
        // Parents are cached by upper-cased domain, so ae and AE resolve once with the first
        // spelling seen.
        var parent = byDomain.computeIfAbsent(
                        domain.toUpperCase(Locale.ROOT), d -> Optional.ofNullable(parents.resolve(domain)))
                .orElse(null);
        if (parent == null) {
            return Optional.empty();
        }
        var col = parent.getMetaData().getColumnIndex(idvar);
        if (col < 0) {
            return Optional.empty();
        }
        var t = parent.getMetaData().getColumn(col).getType();
        // Only LONG and DOUBLE count as numeric; other types, including dates, give character
        // tokens.
        return Optional.of(t == DataValueType.LONG || t == DataValueType.DOUBLE);
    }

    /** The cell's stripped text, or {@code null} for a missing/blank one. */
    private static @Nullable String text(IDataTable table, int col, long row) {
        var dv = table.getColumn(col).getDataValue(row);
        if (dv.isMissingOrInvalid()) {
            return null;
        }
        var v = dv.getValueAsString();
        // Text is stripped so pointer domain and IDVAR match regardless of surrounding spaces.
        return v != null && !v.isBlank() ? v.strip() : null;
    }

    /** A column that overrides selected rows of an original column with STRING tokens. */
    private static final class TokenColumn extends AbstractDataTableColumn {

        private final IDataTableColumn original;
        // Sorted by row (the scan ascends), probed by binary search.
        private final int[] rows;
        private final String[] tokens;

        TokenColumn(int aIndex, IDataTableColumn aOriginal, int[] aRows, String[] aTokens) {
            super(aIndex);
            original = aOriginal;
            rows = aRows;
            tokens = aTokens;
        }

        @Override
        public long getRowCount() {
            return original.getRowCount();
        }

        // Rows beyond the int range never carry a token.
        private int at(long aRow) {
            return aRow > Integer.MAX_VALUE ? -1 : Arrays.binarySearch(rows, (int) aRow);
        }

        @Override
        public @Nullable Object getValue(long aRow) {
            int i = at(aRow);
            return i >= 0 ? tokens[i] : original.getValue(aRow);
        }

        @Override
        public IDataValue getDataValue(long aRow) {
            int i = at(aRow);
            // Tokens always come back as STRING, whatever the original column's type.
            return i >= 0
                    ? DataValueSupport.getAsDataValue(tokens[i], DataValueType.STRING)
                    : original.getDataValue(aRow);
        }
    }
}
