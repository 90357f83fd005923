package net.ralsania.corej.core.metadata.pickle;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/** Where a seed reads the Python engine's pickle cache from: a folder it resolves to, and where that came from. */
public interface PickleSource extends Closeable {

    /** The folder holding {@code standards_details.pkl} and the product and CT pickles. */
    Path resolve() throws IOException;

    /** The origin the store manifest records, e.g. the folder or {@code repository@ref}. */
    Optional<String> provenance();

    /** Releases what {@link #resolve()} made; a source that made nothing has nothing to release. */
    @Override
    default void close() throws IOException {
    }
}
