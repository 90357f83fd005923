// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

/**
 * One part of a merged view: the columns {@code firstColumn .. firstColumn + columnCount - 1}, read from
 * {@code source}, with the matched-flag column among them ({@code matchedColumn}, -1 when there is none).
 */
public record MergedPart(MergeKind kind, String source, String qualifier, int firstColumn, int columnCount,
        int matchedColumn) {

    public boolean contains(int aViewColumn) {
        return aViewColumn >= firstColumn && aViewColumn < firstColumn + columnCount;
    }
}
