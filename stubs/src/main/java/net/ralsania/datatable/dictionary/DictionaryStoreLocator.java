// Stand-in for the data-table browser's dictionary model (outside code; see README.md).
package net.ralsania.datatable.dictionary;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.jspecify.annotations.Nullable;

/**
 * Where the dictionary store is: the directory named by the system property {@value #PROPERTY}, else
 * {@code ~/.corej/dictionaries}.
 */
public final class DictionaryStoreLocator {

    public static final String PROPERTY = "corej.dictionaries.dir";

    private DictionaryStoreLocator() {
    }

    /** The configured store, null when none is configured. */
    public static @Nullable Path configuredStore() {
        String dir = System.getProperty(PROPERTY);
        return dir == null || dir.isBlank() ? null : Path.of(dir.strip());
    }

    public static Path defaultStore() {
        return Path.of(System.getProperty("user.home"), ".corej", "dictionaries");
    }

    /** Creates the directory and its missing parents, readable by the owner only where the file system allows. */
    public static void createPrivateDirectories(Path aDir) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.createDirectories(aDir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        } else {
            Files.createDirectories(aDir);
        }
    }
}
