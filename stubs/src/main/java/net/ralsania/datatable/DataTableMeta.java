// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/** Table metadata: the dataset name and label, the columns, and a free metadata map. */
@Getter
@Builder(toBuilder = true)
public final class DataTableMeta {

    private final @Nullable String name;
    private final @Nullable String label;
    @Builder.Default
    private final DataTableColumnMeta[] columns = new DataTableColumnMeta[0];
    @Builder.Default
    private final Map<String, Object> metaData = Map.of();

    @Getter(lombok.AccessLevel.NONE)
    private final Map<String, Integer> indexByName = new HashMap<>();

    public int getColumnCount() {
        return columns.length;
    }

    public DataTableColumnMeta getColumn(int aColumn) {
        return columns[aColumn];
    }

    /** The index of the named column, -1 when there is none. */
    public int getColumnIndex(String aName) {
        synchronized (indexByName) {
            if (indexByName.isEmpty()) {
                for (int i = columns.length - 1; i >= 0; i--) {
                    indexByName.put(columns[i].getName(), i);
                }
            }
            return indexByName.getOrDefault(aName, -1);
        }
    }

    public @Nullable Object getMetaData(String aKey) {
        return metaData.get(aKey);
    }
}
