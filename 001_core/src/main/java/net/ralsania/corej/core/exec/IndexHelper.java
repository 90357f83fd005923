package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.group.GroupIndex;
import net.ralsania.corej.core.exec.group.KeyColumn;
import net.ralsania.corej.core.exec.group.KeyColumns;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.GroupKeyPolicy;

import org.jspecify.annotations.Nullable;

/** Groups the rows of a table by the key columns it carries, under a blank-key policy. */
public final class IndexHelper {

    private IndexHelper() {
    }

    /** Rows of a table, in order. */
    public interface Rows {

        int size();

        int row(int aIndex);

        /** Rows {@code 0 .. aRowCount - 1}. */
        static Rows all(int aRowCount) {
            return new Rows() {
                @Override
                public int size() {
                    return aRowCount;
                }

                @Override
                public int row(int aIndex) {
                    return aIndex;
                }
            };
        }
    }

    /** The rows of one group and their key, as {@link GroupKeyIdentity#identityKey} gives it. */
    public interface GroupBlock extends Rows {
        Object key();
    }

    /** The groups in first-seen order, and the group of each row (-1 for a row left out). */
    public record Grouping(List<GroupBlock> blocks, GroupIndex index) {

        public int blockOf(int aRow) {
            return index.groupOf(aRow);
        }
    }

    /**
     * Groups the rows by the names the table carries (names it lacks are left out of the key). Under
     * {@link GroupKeyPolicy#DROP_MISSING_KEYS} a row with a blank key is in no group; under
     * {@link GroupKeyPolicy#FOLD_BLANK_KEYS} the blank keys of a column are one key.
     */
    public static Grouping groupByPresent(IDataTable aTable, List<String> aNames, String aLogContext,
            GroupKeyPolicy aPolicy) {
        return groupByPresent(aTable, aNames, null, aLogContext, aPolicy);
    }

    /** As {@link #groupByPresent(IDataTable, List, String, GroupKeyPolicy)}, a non-null pattern keying its column on the match. */
    static Grouping groupByPresent(IDataTable aTable, List<String> aNames, @Nullable Pattern @Nullable [] aPatterns,
            String aLogContext, GroupKeyPolicy aPolicy) {
        // Throws ArithmeticException when the row count exceeds the int range.
        int rowCount = Math.toIntExact(aTable.getRowCount());
        int[] columns = GroupKeyIdentity.columnIndices(aTable.getMetaData(), aNames);
        KeyColumn[] keys = KeyColumns.of(aTable, rowCount, columns, aPatterns, aLogContext);
        // Runs only when the policy keeps missing keys. Each key column is wrapped so that all of
        // its blank cells hash and compare as one key. Under DROP_MISSING_KEYS the columns stay
        // unwrapped, and the row filter below removes blank keys instead.
        for (int i = 0; i < keys.length && aPolicy.keepMissings(); i++) {
            keys[i] = folded(keys[i], aPolicy);
        }
        GroupIndex index = GroupIndex.build(rowCount, keys,
                aPolicy.keepMissings() ? null : r -> !KeyColumns.anyBlank(keys, r, aPolicy));
        // columnIndices gives a negative index for a name the table lacks. Only the columns found
        // go into the identity key.
        int[] present = Arrays.stream(columns).filter(c -> c >= 0).toArray();
        List<GroupBlock> blocks = new ArrayList<>(index.groupCount());
        for (int g = 0; g < index.groupCount(); g++) {
            int[] rows = index.rowsOf(g);
            // The key is read from the group's first row, since every row of a group carries the
            // same key.
            Object key = GroupKeyIdentity.identityKey(aTable, present, rows[0]);
            blocks.add(new GroupBlock() {
                @Override
                public Object key() {
                    return key;
                }

                @Override
                public int size() {
                    return rows.length;
                }

                @Override
                public int row(int aIndex) {
                    return rows[aIndex];
                }
            });
        }
        return new Grouping(blocks, index);
    }

    /** A key column whose blank cells are one key. */
    private static KeyColumn folded(KeyColumn aColumn, GroupKeyPolicy aPolicy) {
        return new KeyColumn() {
            @Override
            public int hash(int aRow) {
                // Every blank cell hashes to 0, so the blanks of a column land in one bucket
                // whatever they hold.
                return aColumn.blank(aRow, aPolicy) ? 0 : aColumn.hash(aRow);
            }

            @Override
            public boolean same(int aA, int aB) {
                boolean blank = aColumn.blank(aA, aPolicy);
                // Two cells match when both are blank, or when neither is blank and the wrapped
                // column calls them the same. A blank cell never matches a filled one.
                return blank == aColumn.blank(aB, aPolicy) && (blank || aColumn.same(aA, aB));
            }

            @Override
            public boolean blank(int aRow, GroupKeyPolicy aAsked) {
                // Blankness still follows the policy passed in, not the one the column was folded
                // under.
                return aColumn.blank(aRow, aAsked);
            }
        };
    }
}
