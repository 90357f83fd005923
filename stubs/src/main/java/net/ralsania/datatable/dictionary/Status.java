// Stand-in for the data-table browser's dictionary model (outside code; see README.md).
package net.ralsania.datatable.dictionary;

/** How one install ended. */
public enum Status {
    INSTALLED, SKIPPED, FAILED
}
