// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.impl.merge;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;

import org.jspecify.annotations.Nullable;

/**
 * The rows of a table grouped by a number key: {@link #find} gives a key's group, whose rows are at the positions
 * {@link #start} (inclusive) to {@link #end} (exclusive), in row order.
 */
public final class KeyMatchIndex {

    private final Map<Double, Integer> groups;
    private final int[] starts;
    private final int[] rows;

    private KeyMatchIndex(Map<Double, Integer> aGroups, int[] aStarts, int[] aRows) {
        groups = aGroups;
        starts = aStarts;
        rows = aRows;
    }

    /** Indexes rows {@code 0 .. aRows - 1} under their key; a row whose key is null is left out. */
    public static KeyMatchIndex build(int aRows, IntFunction<@Nullable Double> aKeyOf) {
        Map<Double, Integer> groups = new HashMap<>();
        int[] groupOf = new int[aRows];
        int[] sizes = new int[aRows + 1];
        int kept = 0;
        for (int r = 0; r < aRows; r++) {
            Double key = aKeyOf.apply(r);
            if (key == null) {
                groupOf[r] = -1;
                continue;
            }
            int group = groups.computeIfAbsent(key, k -> groups.size());
            groupOf[r] = group;
            sizes[group + 1]++;
            kept++;
        }
        // counting sort: group g's rows take the positions starts[g] .. starts[g + 1] - 1
        int[] starts = new int[groups.size() + 1];
        for (int g = 0; g < groups.size(); g++) {
            starts[g + 1] = starts[g] + sizes[g + 1];
        }
        int[] next = starts.clone();
        int[] rows = new int[kept];
        for (int r = 0; r < aRows; r++) {
            if (groupOf[r] >= 0) {
                rows[next[groupOf[r]]++] = r;
            }
        }
        return new KeyMatchIndex(groups, starts, rows);
    }

    /** The group of the key, -1 when no row has it. */
    public int find(Double aKey) {
        return groups.getOrDefault(aKey, -1);
    }

    public int start(int aGroup) {
        return starts[aGroup];
    }

    public int end(int aGroup) {
        return starts[aGroup + 1];
    }

    /** The row at a position. */
    public int row(int aPosition) {
        return rows[aPosition];
    }
}
