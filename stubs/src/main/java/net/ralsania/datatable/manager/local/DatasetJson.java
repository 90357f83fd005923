// Stand-in for the data-table browser's Dataset-JSON reader (outside code; see README.md).
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** Reads a Dataset-JSON 1.1 file: its header alone (name, label, columns), or the whole dataset into a table. */
final class DatasetJson {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    record Header(String name, @Nullable String label, List<DataTableColumnMeta> columns) {
    }

    private DatasetJson() {
    }

    /** The header; reading stops at the rows when the columns came before them. */
    static Header header(Path aFile) throws IOException {
        return read(aFile, null, 0);
    }

    /** The named columns (null: all) of at most aRowLimit rows (null: all) as an in-memory table. */
    static IDataTable table(Path aFile, @Nullable List<String> aColumns, @Nullable Long aRowLimit) throws IOException {
        List<JsonNode> rows = new ArrayList<>();
        Header header = read(aFile, rows, aRowLimit == null ? Long.MAX_VALUE : aRowLimit);
        List<DataTableColumnMeta> metas = new ArrayList<>();
        List<IDataTableColumn> columns = new ArrayList<>();
        List<String> names = aColumns != null ? aColumns
                : header.columns().stream().map(DataTableColumnMeta::getName).toList();
        for (String name : names) {
            DataTableColumnMeta meta = header.columns().stream().filter(c -> c.getName().equals(name)).findFirst()
                    .orElseThrow(() -> new IOException("Dataset " + header.name() + " has no column " + name + "."));
            IDataValue[] cells = new IDataValue[rows.size()];
            for (int r = 0; r < cells.length; r++) {
                JsonNode cell = rows.get(r).get(meta.getIndex());
                Object value = cell == null || cell.isNull() ? null
                        : cell.isNumber() ? cell.numberValue() : cell.isBoolean() ? cell.booleanValue() : cell.asText();
                cells[r] = DataValueSupport.getAsDataValue(value, meta.getType());
            }
            columns.add(new CellColumn(metas.size(), cells));
            metas.add(DataTableColumnMeta.builderFrom(meta).index(metas.size()).build());
        }
        DataTableMeta meta = DataTableMeta.builder().name(header.name()).label(header.label())
                .columns(metas.toArray(DataTableColumnMeta[]::new)).build();
        return new ColumnCachedDataTable(meta, columns.toArray(IDataTableColumn[]::new));
    }

    /** Reads the top-level object; rows go to aRows (null: skipped) up to the limit. */
    private static Header read(Path aFile, @Nullable List<JsonNode> aRows, long aRowLimit) throws IOException {
        String base = aFile.getFileName().toString().replaceFirst("(?i)\\.json$", "");
        String name = null;
        String label = null;
        JsonNode columns = null;
        try (JsonParser p = MAPPER.createParser(aFile.toFile())) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException(aFile + " is not a Dataset-JSON file: it holds no JSON object.");
            }
            fields:
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.currentName();
                p.nextToken();
                switch (field) {
                    case "name" -> name = p.getValueAsString();
                    case "label" -> label = p.getValueAsString();
                    case "columns" -> columns = p.readValueAsTree();
                    case "rows" -> {
                        if (aRows == null && columns != null) {
                            break fields;
                        }
                        readRows(p, aRows, aRowLimit);
                    }
                    default -> p.skipChildren();
                }
            }
        }
        if (columns == null || !columns.isArray()) {
            throw new IOException(aFile + " is not a Dataset-JSON file: it has no columns.");
        }
        List<DataTableColumnMeta> metas = new ArrayList<>();
        for (JsonNode column : columns) {
            metas.add(DataTableColumnMeta.builder().index(metas.size()).name(column.path("name").asText())
                    .label(column.path("label").asText(null)).type(typeOf(column.path("dataType").asText())).build());
        }
        return new Header(name == null || name.isBlank() ? base : name, label, List.copyOf(metas));
    }

    private static void readRows(JsonParser aParser, @Nullable List<JsonNode> aRows, long aRowLimit)
            throws IOException {
        if (aParser.currentToken() != JsonToken.START_ARRAY) {
            aParser.skipChildren();
            return;
        }
        while (aParser.nextToken() == JsonToken.START_ARRAY) {
            if (aRows != null && aRows.size() < aRowLimit) {
                aRows.add(aParser.readValueAsTree());
            } else {
                aParser.skipChildren();
            }
        }
    }

    /** Dataset-JSON dataType to the cell type; decimal is text in Dataset-JSON and read as a number here. */
    private static DataValueType typeOf(String aDataType) {
        return switch (aDataType) {
            case "integer" -> DataValueType.LONG;
            case "float", "double", "decimal" -> DataValueType.DOUBLE;
            case "boolean" -> DataValueType.BOOLEAN;
            case "date" -> DataValueType.DATE;
            case "datetime" -> DataValueType.DATETIME;
            case "time" -> DataValueType.TIME;
            default -> DataValueType.STRING;
        };
    }

    private static final class CellColumn extends AbstractDataTableColumn {

        private final IDataValue[] cells;

        CellColumn(int aIndex, IDataValue[] aCells) {
            super(aIndex);
            cells = aCells;
        }

        @Override
        public long getRowCount() {
            return cells.length;
        }

        @Override
        public @Nullable Object getValue(long aRow) {
            return cells[(int) aRow].getValue();
        }

        @Override
        public IDataValue getDataValue(long aRow) {
            return cells[(int) aRow];
        }
    }
}
