// Stand-in for the data-table browser's library API (outside code; see README.md).
package net.ralsania.datatable.library;

import java.net.URI;

/** An open library: a named location holding tables. */
public interface IDataTableLibrary {

    String getName();

    URI getUri();
}
