/*
 * Checks GroupIndex over hand-built key columns whose hash is the value modulo 2, so distinct
 * values collide and grouping must fall back to same for equality. The tests cover group numbering
 * in first-seen order, a row filter, and the case with no key columns.
 */
package net.ralsania.corej.core.exec.group;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.ralsania.datatable.values.GroupKeyPolicy;

import org.junit.jupiter.api.Test;

class GroupIndexTest {

    /** A key column over fixed values, whose hash is the value modulo 2 so unequal keys collide. */
    private static KeyColumn column(int... values) {
        return new KeyColumn() {
            @Override
            public int hash(int row) {
                return values[row] % 2;
            }

            @Override
            public boolean same(int a, int b) {
                return values[a] == values[b];
            }

            @Override
            public boolean blank(int row, GroupKeyPolicy policy) {
                // No row is ever blank here, whatever the policy, so every row takes part in
                // grouping.
                return false;
            }
        };
    }

    @Test
    void groupsInFirstSeenOrderWithRowsAscendingAndCollisionsApart() {
        // All thirteen values are odd, so every row hashes to 1. Only 5 and 3 repeat, leaving 11
        // distinct values and so 11 groups.
        KeyColumn[] keys = {column(5, 3, 5, 7, 3, 1, 9, 11, 13, 15, 17, 19, 21)};
        GroupIndex index = GroupIndex.build(13, keys, null);
        assertEquals(11, index.groupCount());
        // Group 0 is value 5, first seen at row 0 and again at row 2. Group 1 is value 3, at rows
        // 1 and 4.
        assertArrayEquals(new int[] {0, 2}, index.rowsOf(0));
        assertArrayEquals(new int[] {1, 4}, index.rowsOf(1));
        // Group 2 is value 7, and its first row, 3, is its representative.
        assertEquals(3, index.representative(2));
        assertEquals(1, index.groupOf(4));
    }

    @Test
    void rowsLeftOutByTheFilterHaveNoGroup() {
        // The filter drops row 1: value 1 keeps only row 0, and value 2 still forms its own group.
        GroupIndex index = GroupIndex.build(4, new KeyColumn[] {column(1, 1, 2, 2)}, r -> r != 1);
        assertEquals(-1, index.groupOf(1));
        assertEquals(1, index.size(0));
        assertEquals(2, index.groupCount());
    }

    @Test
    void noKeyColumnsMakeOneGroupOrNone() {
        // With no key columns, all rows form one group, and there are none when the filter drops
        // every row.
        assertEquals(1, GroupIndex.build(3, new KeyColumn[0], null).groupCount());
        assertEquals(0, GroupIndex.build(3, new KeyColumn[0], r -> false).groupCount());
    }
}
