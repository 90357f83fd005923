// Stand-in for the data-table browser's dictionary model (outside code; see README.md).
package net.ralsania.datatable.dictionary;

/** A coding dictionary the store can hold. */
public record DictionaryType(String id, String label, Tier tier, String sourceNote, String sizeNote) {
}
