package net.ralsania.corej.core.exec.group;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.GroupReadTable;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.merge.KeyCellReader;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Builds the {@link KeyColumn} views an index is grouped over.
 *
 * <p>Each column is read from the deepest table of its {@link GroupReadTable} chain. A column with a keyable
 * primitive type is hashed and compared through typed reads; any other column falls back to the boxed
 * {@code Object} read. A <em>patterned</em> column is built as a folded group-id column instead.
 */
public final class KeyColumns {

    private static final System.Logger LOGGER = System.getLogger(KeyColumns.class.getName());

    /**
     * Bound on the number of distinct cells whose fold id is remembered; cells beyond it are folded again on each
     * occurrence.
     */
    static final int FOLD_MEMO_LIMIT = 65_536;

    /** The fold key of an empty cell, equal to no fold of a present cell. */
    private static final Object EMPTY_CELL = new Object();

    private KeyColumns() {
    }

    /**
     * Key columns for the given column indexes, in key order; negative indexes are skipped. A null pattern groups
     * on the raw identity, a non-null pattern on the fold of the cell.
     */
    public static KeyColumn[] of(IDataTable table, int rowCount, int[] columns, @Nullable Pattern @Nullable [] patterns,
                                 @Nullable String context) {
        List<KeyColumn> keys = new ArrayList<>(columns.length);
        // the reading each key column gets, for the debug log
        List<String> readings = LOGGER.isLoggable(System.Logger.Level.DEBUG) ? new ArrayList<>() : null;
        for (int i = 0; i < columns.length; i++) {
            // A negative index is dropped, so the result can be shorter than columns. Patterns
            // stay aligned by i, not by result position.
            if (columns[i] < 0) {
                continue;
            }
            IDataTable base = base(table, columns[i]);
            KeyCellReader reader = KeyCellReader.of(base, columns[i]);
            // The slowness check is made on the base table's reader, the same one the column reads
            // from.
            boolean slow = isSlow(reader, base, columns[i]);
            Pattern pattern = patterns == null ? null : patterns[i];
            keys.add(pattern == null ? new ReaderColumn(reader, slow) : folded(reader, rowCount, pattern));
            if (readings != null) {
                readings.add(table.getMetaData().getColumn(columns[i]).getName() + "="
                        + kindOf(reader, slow) + (pattern == null ? "" : "/folded"));
            }
        }
        if (readings != null) {
            LOGGER.log(System.Logger.Level.DEBUG, "[{0}] group index over {1} rows: {2} (table {3})",
                    context, rowCount, readings, table.getClass().getSimpleName());
        }
        return keys.toArray(KeyColumn[]::new);
    }

    /** Whether any key column is blank at the row under the given policy. */
    public static boolean anyBlank(KeyColumn[] columns, int row, GroupKeyPolicy policy) {
        for (KeyColumn column : columns) {
            if (column.blank(row, policy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows {@link GroupReadTable#baseFor} down the chain to the deepest table that holds {@code column}.
     */
    static IDataTable base(IDataTable table, int column) {
        IDataTable t = table;
        // Each step asks only for this column, and stops where a table has no deeper base for it.
        while (t instanceof GroupReadTable g) {
            IDataTable b = g.baseFor(column);
            if (b == null) {
                break;
            }
            t = b;
        }
        return t;
    }

    static boolean isSlow(KeyCellReader reader, IDataTable base, int column) {
        if (reader instanceof KeyCellReader.Slow) {
            return true;
        }
        // A union column is slow only when none of the members backing it has a non-slow reader.
        if (reader instanceof KeyCellReader.Union && base instanceof UnionDataTable union) {
            for (int m = 0; m < union.memberCount(); m++) {
                int mc = union.memberColumnOf(m, column);
                // A negative member column means the member lacks the column, and it is ignored.
                if (mc >= 0 && !(KeyCellReader.of(union.member(m), mc) instanceof KeyCellReader.Slow)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The name of the reading a column gets, for the debug log.
     */
    private static String kindOf(KeyCellReader reader, boolean slow) {
        return slow ? "slow"
                : reader instanceof KeyCellReader.Direct ? "direct"
                : reader instanceof KeyCellReader.Union ? "union" : "other";
    }

    /**
     * Whether a boxed identity is blank: missing, or a blank text under the policy.
     */
    static boolean blankIdentity(Object identity, GroupKeyPolicy policy) {
        return identity instanceof MissingValue
                || identity instanceof String s && blankText(s, policy);
    }

    /** Same, for a string already in hand. */
    static boolean blankText(String s, GroupKeyPolicy policy) {
        // An empty string is always blank. Whitespace-only text is blank only under
        // MISSING_OR_WHITESPACE.
        return s.isEmpty() || policy.blankness() == GroupKeyPolicy.Blankness.MISSING_OR_WHITESPACE && s.isBlank();
    }

    /**
     * The reporting form of a present identity, through the matching {@code GroupKeyPolicy.KeyPart}; any other
     * kind of value is an error.
     */
    static String reportingForm(Object identity) {
        // Long and Double each have their own key part, so the type chosen here decides the
        // reporting form.
        return switch (identity) {
            case String s -> new GroupKeyPolicy.KeyPart.Present(s).reportingForm();
            case Long exact -> new GroupKeyPolicy.KeyPart.PresentExactLong(exact).reportingForm();
            case Double number -> new GroupKeyPolicy.KeyPart.PresentNumber(number).reportingForm();
            default -> throw new IllegalStateException(
                    "not a present identity: " + identity.getClass());
        };
    }

    /**
     * A folded key column: a present, non-empty cell keys on the first match of {@code pattern} in its reporting
     * form ("" when there is none); missing and empty cells key on themselves. Each distinct cell is folded once,
     * up to {@link #FOLD_MEMO_LIMIT} remembered cells.
     */
    static KeyColumn folded(KeyCellReader reader, int rowCount, Pattern pattern) {
        int[] ids = new int[rowCount];
        Map<Object, Integer> groups = new HashMap<>();
        Map<Object, Integer> foldOfInput = new HashMap<>();
        // blankness is read off the raw cell, not the fold
        BitSet emptyOrMissing = new BitSet(rowCount);
        BitSet whitespace = new BitSet(rowCount);
        for (int r = 0; r < rowCount; r++) {
            Object cell = reader.read(r);
            // Blankness is read from the raw cell, because the folded value can be "" even for a
            // non-blank cell.
            if (cell instanceof MissingValue || cell instanceof String s && s.isEmpty()) {
                emptyOrMissing.set(r);
            } else if (cell instanceof String s && s.isBlank()) {
                whitespace.set(r);
            }
            Integer id = foldOfInput.get(cell);
            if (id == null) {
                Object folded;
                // Missing and empty cells are not matched against the pattern, and an empty cell keys
                // on its own marker, so they stay apart from cells that fold to "".
                if (cell instanceof MissingValue || "".equals(cell)) {
                    folded = cell instanceof MissingValue ? cell : EMPTY_CELL;
                } else {
                    Matcher m = pattern.matcher(reportingForm(cell));
                    // Cells with no match all share the "" fold, and so share one group id.
                    folded = m.find() ? m.group() : "";
                }
                id = groups.get(folded);
                if (id == null) {
                    // Ids count distinct folds in first-seen order, starting at 0.
                    id = groups.size();
                    groups.put(folded, id);
                }
                // Once the memo is full, new cells are folded again each time. groups is not
                // bounded, so the ids stay the same.
                if (foldOfInput.size() < FOLD_MEMO_LIMIT) {
                    foldOfInput.put(cell, id);
                }
            }
            ids[r] = id;
        }
        return new FoldedColumn(ids, emptyOrMissing, whitespace);
    }

    /** A raw identity column: typed reads for a keyable primitive type, the boxed read otherwise. */
    private static final class ReaderColumn implements KeyColumn {

        private final KeyCellReader reader;
        @Nullable
        private final DataValueType primitive; // the keyable kind, or null → the opaque boxed identity

        ReaderColumn(KeyCellReader reader, boolean slow) {
            this.reader = reader;
            // a slow reader, or one of no keyable kind, takes the boxed identity
            DataValueType t = slow ? null : reader.type();
            // Only STRING, DOUBLE and LONG get typed reads. Every other type is compared as a
            // boxed object.
            this.primitive = (t == DataValueType.STRING || t == DataValueType.DOUBLE || t == DataValueType.LONG) ? t : null;
        }

        @Override
        public int hash(int row) {
            DataValueType t = primitive;
            if (t == null) {
                return reader.read(row).hashCode();
            }
            if (reader.isMissing(row)) {
                // Within a typed column, a missing cell hashes by its own marker, so missing
                // values with different markers stay distinct.
                return reader.getMissingValue(row).hashCode();
            }
            return switch (t) {
                case STRING -> reader.getString(row).hashCode();
                case DOUBLE -> Double.hashCode(canonical(reader.getDouble(row)));
                default -> Long.hashCode(reader.getLong(row));
            };
        }

        @Override
        public boolean same(int a, int b) {
            DataValueType t = primitive;
            if (t == null) {
                return Objects.equals(reader.read(a), reader.read(b));
            }
            boolean ma = reader.isMissing(a);
            if (ma != reader.isMissing(b)) {
                return false;
            }
            if (ma) {
                // Reference equality is used, so two missing markers count as the same only if
                // they are the same instance.
                return reader.getMissingValue(a) == reader.getMissingValue(b); // labels keep identity
            }
            return switch (t) {
                case STRING -> reader.getString(a).equals(reader.getString(b));
                // NaN compares equal to NaN through Double.compare, so NaN cells form one group.
                case DOUBLE -> Double.compare(canonical(reader.getDouble(a)), canonical(reader.getDouble(b))) == 0;
                default -> reader.getLong(a) == reader.getLong(b);
            };
        }

        @Override
        public boolean blank(int row, GroupKeyPolicy policy) {
            DataValueType t = primitive;
            if (t == null) {
                return blankIdentity(reader.read(row), policy);
            }
            // A missing cell is blank under both policies — no text fetched. A present text blanks by content.
            return reader.isMissing(row)
                    || t == DataValueType.STRING && blankText(reader.getString(row), policy);
        }

        /** Folds {@code -0.0} to {@code +0.0} so the two zeros share a hash and compare equal. */
        private static double canonical(double v) {
            return v == 0.0 ? 0.0 : v;
        }
    }

    /** A folded group-id column: equality by id, blankness read off the raw cell. */
    private static final class FoldedColumn implements KeyColumn {

        private final int[] ids;
        private final BitSet emptyOrMissing;
        private final BitSet whitespace;

        FoldedColumn(int[] ids, BitSet emptyOrMissing, BitSet whitespace) {
            this.ids = ids;
            this.emptyOrMissing = emptyOrMissing;
            this.whitespace = whitespace;
        }

        @Override
        public int hash(int row) {
            // The id works as its own hash. GroupIndex mixes it later, so small consecutive ids
            // still spread across the table.
            return ids[row];
        }

        @Override
        public boolean same(int a, int b) {
            return ids[a] == ids[b];
        }

        @Override
        public boolean blank(int row, GroupKeyPolicy policy) {
            return emptyOrMissing.get(row)
                    || policy.blankness() == GroupKeyPolicy.Blankness.MISSING_OR_WHITESPACE
                    && whitespace.get(row);
        }
    }
}
