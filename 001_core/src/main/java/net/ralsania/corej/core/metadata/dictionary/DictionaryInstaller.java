package net.ralsania.corej.core.metadata.dictionary;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Installs dictionaries into a store laid out as {@code <store>/<type>/<version>/<type>.json.gz}
 * (the form of {@link ConvertedDictionary}), with the licence notice ({@value #LICENCE_FILE}) and the
 * type's extra files beside it, and the bound versions in {@code <store>/selected-versions.json}
 * ({@code {"<type>": "<version>", ...}}).
 */
public final class DictionaryInstaller {

    private static final System.Logger LOGGER = System.getLogger(DictionaryInstaller.class.getName());

    static final String SELECTED_VERSIONS = "selected-versions.json";
    static final String LICENCE_FILE = "LICENCE.txt";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The zip local file header signature, which is compared against a file's first bytes.
     */
    private static final byte[] ZIP_MAGIC = {'P', 'K', 3, 4};

    private final Path store;
    private final boolean dryRun;
    private final boolean skipInstalled;

    /** What the installs of this installer declined and noticed. */
    @Getter
    private final InstallReport report = new InstallReport();

    /**
     * @param aStore         the dictionary store; it need not exist in a dry run
     * @param aDryRun        convert and check only, writing nothing
     * @param aSkipInstalled decline a version the store already holds
     */
    public DictionaryInstaller(Path aStore, boolean aDryRun, boolean aSkipInstalled) {
        this.store = aStore;
        this.dryRun = aDryRun;
        this.skipInstalled = aSkipInstalled;
    }

    /**
     * Fetches and converts one distribution, then stores it unless this is a dry run.
     *
     * @param aExtraFiles file name to content, written beside the dictionary
     * @param aSetDefault bind the installed version in {@code selected-versions.json}
     * @return the version (also in a dry run); null when declined, with the reason in the report
     * @throws IOException when the distribution cannot be fetched or read, or the store not written
     */
    public @Nullable String install(DictionarySource aSource, DictionaryConverter aConverter,
            @Nullable String aLicenceNotice, Map<String, String> aExtraFiles, boolean aSetDefault) throws IOException {
        String type = aConverter.type();
        // Fetches land in a fresh scratch folder, which is deleted on every exit, including errors
        // and a declined install.
        Path scratch = Files.createTempDirectory("corej-dictionary-");
        try {
            ConvertedDictionary dictionary = convert(aSource.fetch(scratch), aConverter);
            // The check runs before the version is used in a path, so a version that cannot name a
            // folder throws before anything under the store is resolved or written.
            report.getWarnings().addAll(dictionary.check(aSource.provenance()));
            String version = dictionary.version();
            Path versionDir = store.resolve(type).resolve(version);
            // This tests only that the version folder exists, not what it holds.
            if (skipInstalled && Files.isDirectory(versionDir)) {
                report.getSkipped().add(type + " " + version + " is already installed in " + versionDir
                        + "; turn off 'skip installed' to install it again.");
                return null;
            }
            // A dry run still fetches, converts and checks, and still returns the version, but
            // leaves the store and the bindings untouched.
            if (!dryRun) {
                write(dictionary, versionDir, aLicenceNotice, aExtraFiles);
                if (aSetDefault) {
                    // The binding is written only after the dictionary folder is in place.
                    bind(type, version);
                }
                LOGGER.log(System.Logger.Level.INFO, "Installed " + type + " " + version + " ("
                        + dictionary.terms().size() + " terms) from " + aSource.provenance());
            }
            return version;
        } finally {
            deleteTree(scratch);
        }
    }

    /** Converts a folder or single file as it is, and a zip archive through a zip file system. */
    private static ConvertedDictionary convert(Path aDistribution, DictionaryConverter aConverter) throws IOException {
        // The root path has no file name; String.valueOf then passes "null" rather than failing.
        String name = String.valueOf(aDistribution.getFileName());
        // A zip is recognised by its first bytes, not its extension.
        if (Files.isRegularFile(aDistribution) && isZip(aDistribution)) {
            // The zip file system is closed once the conversion returns, so the converted
            // dictionary must not hold paths into it.
            try (FileSystem zip = FileSystems.newFileSystem(aDistribution)) {
                return aConverter.convert(zip.getPath("/"), name);
            }
        }
        return aConverter.convert(aDistribution, name);
    }

    private static boolean isZip(Path aFile) throws IOException {
        try (InputStream in = Files.newInputStream(aFile)) {
            // A file shorter than four bytes reads fewer bytes and is not a zip.
            return Arrays.equals(in.readNBytes(ZIP_MAGIC.length), ZIP_MAGIC);
        }
    }

    /**
     * Writes into a staging folder at the store root and moves it into place, so the type folder
     * never lists a half-written version.
     */
    private void write(ConvertedDictionary aDictionary, Path aVersionDir, @Nullable String aNotice,
            Map<String, String> aExtraFiles) throws IOException {
        String type = aDictionary.type();
        Files.createDirectories(aVersionDir.getParent());
        // Staging sits in the store root, so it is on the same file system as the target and the
        // move can be atomic. The dot prefix keeps it apart from the type folders.
        Path staging = Files.createTempDirectory(store, "." + type + "-staging-");
        try {
            // The gzip stream is closed before the move, so its trailer is on disk.
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(staging.resolve(type + ".json.gz")))) {
                aDictionary.write(out);
            }
            if (aNotice != null) {
                Files.writeString(staging.resolve(LICENCE_FILE), aNotice + "\n", StandardCharsets.UTF_8);
            }
            for (Map.Entry<String, String> file : aExtraFiles.entrySet()) {
                // Only the last path element of each key is used, so an extra file always lands in
                // the staging folder.
                Files.writeString(staging.resolve(Path.of(file.getKey()).getFileName().toString()), file.getValue(),
                        StandardCharsets.UTF_8);
            }
            // An existing version folder is removed first, because a move cannot replace a
            // non-empty directory. Until the move finishes, that version is absent.
            deleteTree(aVersionDir);
            move(staging, aVersionDir);
        } finally {
            // After a successful move, staging no longer exists and this returns at once. After a
            // failure, it clears the partial folder.
            deleteTree(staging);
        }
    }

    /** Binds the version for its type, dropping any binding of the same type spelled in another case. */
    private void bind(String aType, String aVersion) throws IOException {
        Path file = store.resolve(SELECTED_VERSIONS);
        ObjectNode bindings = MAPPER.createObjectNode();
        // Without a bindings file, the new file holds this binding only.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                JsonNode old = MAPPER.readTree(in);
                // Content that is valid JSON but not an object is replaced rather than merged.
                if (old instanceof ObjectNode object) {
                    bindings = object;
                }
            } catch (IOException ex) {
                report.getWarnings().add(file + " could not be read (" + ex.getMessage()
                        + "); it was rewritten with this binding only");
            }
        }
        // Keys are collected before removal, so the object is not changed while its properties are
        // read. Binding meddra drops a MedDRA key.
        List<String> sameType = bindings.properties().stream().map(Map.Entry::getKey)
                .filter(key -> key.equalsIgnoreCase(aType)).toList();
        bindings.remove(sameType);
        bindings.put(aType, aVersion);
        // The temporary file is in the store, so it can be renamed over the bindings file on the
        // same file system. A reader sees either the old bindings or the new ones.
        Path temp = Files.createTempFile(store, "." + SELECTED_VERSIONS, ".tmp");
        try {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), bindings);
            move(temp, file);
        } finally {
            // After a successful move, the temporary file is gone and this does nothing.
            Files.deleteIfExists(temp);
        }
    }

    private static void move(Path aFrom, Path aTo) throws IOException {
        try {
            Files.move(aFrom, aTo, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            // The fallback move is not atomic.
            Files.move(aFrom, aTo, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path aDir) throws IOException {
        if (!Files.exists(aDir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(aDir)) {
            // Reverse order deletes children before their folder, since Files.delete needs an
            // empty directory. The list is built before any path is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
