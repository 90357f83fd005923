package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.nio.file.Path;

/** Where a dictionary distribution comes from: the user's own copy or a download. */
public interface DictionarySource {

    /** Where the distribution comes from, for messages. */
    String provenance();

    /**
     * Makes the distribution available, fetching it into {@code aScratch} when it must be fetched
     * (the installer deletes that folder afterwards).
     *
     * @return the distribution folder, zip archive or single file
     */
    Path fetch(Path aScratch) throws IOException;
}
