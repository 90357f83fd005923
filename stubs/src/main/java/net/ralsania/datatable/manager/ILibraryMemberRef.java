// Stand-in for the data-table browser's manager API (outside code; see README.md).
package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/** One member (dataset) of a library, known by name without its rows being read. */
public interface ILibraryMemberRef {

    String getName();

    @Nullable String getLabel();
}
