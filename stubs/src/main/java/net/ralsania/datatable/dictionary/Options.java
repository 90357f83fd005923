// Stand-in for the data-table browser's dictionary model (outside code; see README.md).
package net.ralsania.datatable.dictionary;

/** How dictionaries are installed. */
public record Options(boolean dryRun, boolean skipInstalled, boolean setDefault) {
}
