// Stand-in for the data-table browser's metadata-cache model (outside code; see README.md).
package net.ralsania.datatable.metadatacache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Where the metadata cache is: the directory named by the system property {@value #PROPERTY}, else
 * {@code ~/.corej/metadata-cache}.
 */
public final class MetadataCacheLocator {

    public static final String PROPERTY = "corej.metadata.cache.dir";

    private MetadataCacheLocator() {
    }

    /** The configured cache, null when none is configured. */
    public static @Nullable Path configuredCache() {
        String dir = System.getProperty(PROPERTY);
        return dir == null || dir.isBlank() ? null : Path.of(dir.strip());
    }

    public static Path defaultCache() {
        return Path.of(System.getProperty("user.home"), ".corej", "metadata-cache");
    }

    public static void createDirectories(Path aDir) throws IOException {
        Files.createDirectories(aDir);
    }
}
