// Stand-in for the data-table browser's manager API (outside code; see README.md).
package net.ralsania.datatable.manager;

/** A handle on an open library, as the browser hands it to a manager's jobs. */
public interface IDataTableLibraryRef {

    /** The library's location as a URI string ({@code file:} for a local library). */
    String getUri();
}
