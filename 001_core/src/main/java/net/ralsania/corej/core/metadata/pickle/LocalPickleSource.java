/*
 * Hands back a folder given by the caller as the pickle cache, without copying or downloading
 * anything.
 */
package net.ralsania.corej.core.metadata.pickle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** A pickle cache folder on this machine. */
public final class LocalPickleSource implements PickleSource {

    private final Path dir;

    public LocalPickleSource(Path aDir) {
        dir = aDir;
    }

    @Override
    public Path resolve() throws IOException {
        // Checked on every call, so a folder removed after construction still fails with this
        // message.
        if (!Files.isDirectory(dir)) {
            throw new IOException("The pickle cache folder " + dir + " does not exist; give the Python engine's "
                    + "pickle cache (resources/cache) as the local source");
        }
        return dir;
    }

    @Override
    public Optional<String> provenance() {
        // Made absolute so the provenance names the folder whatever the current working directory
        // is.
        return Optional.of(dir.toAbsolutePath().toString());
    }
}
