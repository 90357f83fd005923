/*
 * Hands back the user's chosen path itself as the distribution, without copying anything, and
 * never touches the scratch folder. Only existence is checked, so a folder, an archive and a
 * single file all pass.
 */
package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The user's own distribution: its folder, its zip archive or its single data file. */
public final class LocalDictionarySource implements DictionarySource {

    private final Path path;

    public LocalDictionarySource(Path aPath) {
        this.path = aPath;
    }

    @Override
    public String provenance() {
        return "local distribution " + path;
    }

    @Override
    public Path fetch(Path aScratch) throws IOException {
        if (!Files.exists(path)) {
            throw new IOException("The distribution " + path + " does not exist. Choose the folder (or zip archive)"
                    + " holding the dictionary release.");
        }
        return path;
    }
}
