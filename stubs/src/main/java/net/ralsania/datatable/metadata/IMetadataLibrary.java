// Stand-in for the data-table browser's metadata API (outside code; see README.md).
package net.ralsania.datatable.metadata;

import java.util.Optional;

/** The study metadata a library carries, as named values (e.g. StandardName, DefineVersion, SourceUri). */
public interface IMetadataLibrary {

    /** The value recorded under the key, empty when the library records none. */
    Optional<Object> getMetaValue(String aKey);
}
