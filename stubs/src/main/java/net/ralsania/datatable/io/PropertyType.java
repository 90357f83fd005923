// Stand-in for the data-table browser's property-dialog model (outside code; see README.md).
package net.ralsania.datatable.io;

/** How the dialog edits a property. */
public enum PropertyType {
    STRING, FILE, FILES, DIRECTORY, INTEGER, ANY_OF, ONE_OF, SOME_OR_ALL_OF
}
