package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads one dictionary's published distribution layout and converts it to the shared
 * {@link ConvertedDictionary} form, detecting the release and refusing an empty or malformed
 * distribution with a message that says what is missing.
 */
public interface DictionaryConverter {

    /** The lower-case type id: the store folder and the name of the stored file. */
    String type();

    /**
     * @param aRoot the distribution: a folder, the root of an opened zip archive, or a single file
     * @param aName the distribution's folder or file name, which may carry the release
     */
    ConvertedDictionary convert(Path aRoot, String aName) throws IOException;
}
