// Stand-in for the data-table browser's local manager (outside code; see README.md).
package net.ralsania.datatable.manager.local;

import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

/** A handle on a library open in a {@link LocalDataTableManager}; metaData, when given, overrides the library's own. */
@Getter
@Builder
public final class LocalDataTableLibraryRef implements IDataTableLibraryRef {

    private final LocalDataTableManager manager;
    private final IDataTableLibrary library;
    private final @Nullable IMetadataLibrary metaData;

    /** The wrapped library's {@code file:} URI. */
    @Override
    public String getUri() {
        return library.getUri().toString();
    }
}
