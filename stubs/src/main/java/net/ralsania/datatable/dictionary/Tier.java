// Stand-in for the data-table browser's dictionary model (outside code; see README.md).
package net.ralsania.datatable.dictionary;

/** Where a dictionary's distribution comes from. */
public enum Tier {
    /** Downloaded by the installer. */
    DOWNLOAD,
    /** Downloaded by the user with a free account. */
    ACCOUNT,
    /** Only from the user's own licensed distribution. */
    LICENSED
}
