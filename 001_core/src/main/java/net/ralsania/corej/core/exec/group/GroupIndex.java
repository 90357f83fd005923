package net.ralsania.corej.core.exec.group;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Groups the rows of a table by several key columns at once; groups are numbered in first-seen order.
 *
 * <p>A hashed slot table builds the groups, then a start/rows prefix-sum layout lists each group's rows in
 * ascending row number with no per-group allocation.
 */
public final class GroupIndex {

    private final int[] groupOfRow;
    private final int[] start;
    private final int[] rows;

    private GroupIndex(int[] groupOfRow, int[] start, int[] rows) {
        this.groupOfRow = groupOfRow;
        this.start = start;
        this.rows = rows;
    }

    /** Builds the index over the given rows only (all rows if {@code include} is null). Rows outside it get group -1. */
    public static GroupIndex build(int rowCount, KeyColumn[] keys, @Nullable IntPredicate include) {
        return build(rowCount, keys, include, GroupIndex::mix, true);
    }

    /**
     * The engine behind {@link #build}, with the hash-mixing finalizer and whether same-group is verified
     * against the key columns as parameters.
     */
    static GroupIndex build(int rowCount, KeyColumn[] keys, @Nullable IntPredicate include, IntUnaryOperator mixer,
            boolean verifying) {
        int[] groupOfRow = new int[rowCount];

        // With no key columns, all included rows fall into group 0. If no row is included, there
        // are zero groups.
        if (keys.length == 0) { // no key columns → one group for every included row
            boolean any = false;
            for (int r = 0; r < rowCount; r++) {
                boolean in = include == null || include.test(r);
                groupOfRow[r] = in ? 0 : -1;
                any |= in;
            }
            return finish(groupOfRow, any ? 1 : 0);
        }

        // open-addressing hash table of group slots; groupHash caches each group's key hash to skip full equality
        int capacity = 16;
        // The capacity stays a power of two, so h & (capacity - 1) is a valid index. The table is
        // grown once it is over half full, so probing always finds an empty slot.
        int[] slots = new int[capacity];      // 0 = empty, else (groupId + 1)
        int[] rep = new int[16];              // representative row of each group
        int[] groupHash = new int[16];        // hash of each group's key values
        int groups = 0;

        for (int r = 0; r < rowCount; r++) {
            if (include != null && !include.test(r)) {
                groupOfRow[r] = -1;
                continue;
            }
            int h = mixer.applyAsInt(rowHash(keys, r));
            int i = h & (capacity - 1);
            while (true) {
                int s = slots[i];
                if (s == 0) {                                              // new group
                    if (groups == rep.length) {
                        // rep and groupHash start at 16 entries and double when full, separately
                        // from the slot table.
                        rep = Arrays.copyOf(rep, groups * 2);
                        groupHash = Arrays.copyOf(groupHash, groups * 2);
                    }
                    rep[groups] = r;
                    groupHash[groups] = h;
                    slots[i] = groups + 1;
                    groupOfRow[r] = groups;
                    groups++;
                    // For example, the 9th group at capacity 16 gives 18 > 16, and the table grows
                    // to 32.
                    if (groups * 2 > capacity) {
                        capacity *= 2;
                        slots = rehash(groupHash, groups, capacity);
                    }
                    break;
                }
                int g = s - 1;
                // The cached hash is compared first to skip most key comparisons. With verifying
                // off, equal hashes alone merge two groups.
                if (groupHash[g] == h && (!verifying || sameRow(keys, rep[g], r))) {
                    groupOfRow[r] = g;
                    break;
                }
                // Linear probing: the mask wraps the index from the last slot back to slot 0.
                i = (i + 1) & (capacity - 1);                              // probe forward
            }
        }
        return finish(groupOfRow, groups);
    }

    private static int[] rehash(int[] groupHash, int groups, int capacity) {
        int[] slots = new int[capacity];
        int mask = capacity - 1;
        for (int g = 0; g < groups; g++) {
            // Slots are rebuilt from the cached hashes, so the key columns are never read again.
            int i = groupHash[g] & mask;
            while (slots[i] != 0) {
                i = (i + 1) & mask;
            }
            slots[i] = g + 1;
        }
        return slots;
    }

    private static int rowHash(KeyColumn[] keys, int row) {
        int h = 1;
        for (KeyColumn c : keys) {
            // The hash combines columns in order, so swapping two key columns changes the row
            // hash.
            h = h * 31 + c.hash(row);
        }
        return h;
    }

    private static boolean sameRow(KeyColumn[] keys, int a, int b) {
        for (KeyColumn c : keys) {
            if (!c.same(a, b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The hash finalizer: a multiply by {@code 0x9E3779B9} spreads consecutive inputs, and the xorshift folds
     * the high half down into the low bits the table mask reads.
     */
    static int mix(int h) {
        // For example, consecutive hashes 1 and 2 land far apart once multiplied, and the xor
        // brings the high bits into the low bits the mask uses.
        int x = h * 0x9E3779B9;
        return x ^ (x >>> 16);
    }

    private static GroupIndex finish(int[] groupOfRow, int groups) {
        // counting sort: prefix-sum group sizes → start, then scatter rows ascending
        int[] start = new int[groups + 1];
        for (int g : groupOfRow) {
            if (g >= 0) {
                start[g + 1]++;
            }
        }
        for (int g = 0; g < groups; g++) {
            start[g + 1] += start[g];
        }
        int[] rows = new int[start[groups]];
        // These are write cursors per group. Scanning r upward keeps each group's rows in
        // ascending order.
        int[] fill = Arrays.copyOf(start, groups);
        for (int r = 0; r < groupOfRow.length; r++) {
            int g = groupOfRow[r];
            if (g >= 0) {
                rows[fill[g]++] = r;
            }
        }
        return new GroupIndex(groupOfRow, start, rows);
    }

    public int groupCount() {
        // start has groups + 1 entries. With zero groups, the count is 0.
        return start.length - 1;
    }

    public int groupOf(int row) {
        return groupOfRow[row];
    }

    public int size(int group) {
        return start[group + 1] - start[group];
    }

    public int rowAt(int group, int i) {
        return rows[start[group] + i];
    }

    /**
     * The group's first row in source order; rows are listed ascending, so this is its lowest row.
     */
    public int representative(int group) {
        // An empty group cannot occur, because every group is created by a row.
        return rows[start[group]];
    }

    public int[] rowsOf(int group) {
        return Arrays.copyOfRange(rows, start[group], start[group + 1]);
    }
}
