// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/** Column metadata: position, name, label, type and a free metadata map. */
@Getter
@Builder(toBuilder = true)
public final class DataTableColumnMeta {

    private final int index;
    private final String name;
    private final @Nullable String label;
    @Builder.Default
    private final DataValueType type = DataValueType.STRING;
    @Builder.Default
    private final Map<String, Object> metaData = Map.of();

    /** A builder holding a copy of everything in {@code aMeta}. */
    public static DataTableColumnMetaBuilder builderFrom(DataTableColumnMeta aMeta) {
        return aMeta.toBuilder();
    }

    public @Nullable Object getMetaData(String aKey) {
        return metaData.get(aKey);
    }
}
