/*
 * Reads and writes the metadata store kept as one ZIP archive of JSON entries. open checks that a
 * manifest exists and that its format matches before returning a store, which holds the ZipFile
 * open until close. product and ctPackage parse entries on demand; products are cached per key, CT
 * packages are parsed on each call. presence looks for the raw entry before parsing, which is how
 * it tells an absent entry from a malformed one. The static write builds a new archive in a
 * temporary file beside the target, merges the old archive's entries with the new ones, then moves
 * the result over the target.
 */
package net.ralsania.corej.core.metadata.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The metadata store as one ZIP file: {@value #MANIFEST}, one {@code products/<key>.json} per product and one
 * {@code ct/<id>.json} per CT package. Product keys follow the store grammar, so a key is a safe entry path.
 */
public final class ZipMetadataStore implements MetadataStore {

    private static final System.Logger LOGGER = System.getLogger(ZipMetadataStore.class.getName());

    /** The store's file name inside a metadata cache directory. */
    public static final String FILE_NAME = "metadata-store.zip";

    /**
     * Entry names are folder plus key plus SUFFIX; names() and key() strip the same two parts off
     * again.
     */
    static final String MANIFEST = "manifest.json";
    static final String PRODUCTS = "products/";
    static final String CT = "ct/";
    static final String SUFFIX = ".json";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Every read goes through this one open archive until close() runs.
     */
    private final ZipFile zip;
    private final StoreManifest manifest;
    /** Products parse once; absent and malformed entries are remembered as empty. */
    private final Map<String, Optional<StoredProduct>> products = new ConcurrentHashMap<>();

    private ZipMetadataStore(ZipFile aZip, StoreManifest aManifest) {
        zip = aZip;
        manifest = aManifest;
    }

    /** The store file of a metadata cache directory (the seed target). */
    public static Path fileIn(Path aCacheDir) {
        return aCacheDir.resolve(FILE_NAME);
    }

    /** Opens an existing store read-only. */
    public static ZipMetadataStore open(Path aStore) throws IOException {
        // The archive is opened before any check so the catch below can close it on every failure;
        // only a successful return hands it to the store.
        ZipFile zip = new ZipFile(aStore.toFile());
        try {
            ZipEntry entry = zip.getEntry(MANIFEST);
            if (entry == null) {
                throw new IOException(aStore + " is not a metadata store (it has no " + MANIFEST
                        + "); seed the metadata cache again");
            }
            StoreManifest manifest;
            try (InputStream in = zip.getInputStream(entry)) {
                manifest = MAPPER.readValue(in, StoreManifest.class);
            }
            // Example: a manifest with format 2 is refused here by this FORMAT 1 reader instead of
            // being misread later.
            if (manifest.format() != StoreManifest.FORMAT) {
                throw new IOException(aStore + " has store format " + manifest.format() + ", this reader reads "
                        + StoreManifest.FORMAT + "; seed the metadata cache again");
            }
            return new ZipMetadataStore(zip, manifest);
        } catch (IOException | RuntimeException e) {
            // Closes the archive on a missing manifest, unreadable JSON or a wrong format, then
            // rethrows the same exception.
            zip.close();
            throw e;
        }
    }

    @Override
    public Optional<StoredProduct> product(String aKey) {
        // computeIfAbsent caches the Optional itself, so a missing or unparsable entry is
        // remembered too and its warning is logged once per key.
        return products.computeIfAbsent(aKey, key -> read(PRODUCTS + key + SUFFIX, StoredProduct.class));
    }

    @Override
    public Optional<StoredCtPackage> ctPackage(String aId) {
        return read(CT + aId + SUFFIX, StoredCtPackage.class);
    }

    @Override
    public List<String> publishedCtPackages() {
        return names(CT);
    }

    @Override
    public Presence presence(String aKey) {
        // An entry that is in the archive but fails to parse gives MALFORMED; one that is not in
        // the archive gives ABSENT.
        if (zip.getEntry(PRODUCTS + aKey + SUFFIX) == null) {
            return Presence.ABSENT;
        }
        return product(aKey).isPresent() ? Presence.PRESENT : Presence.MALFORMED;
    }

    @Override
    public List<String> productCatalogue() {
        return names(PRODUCTS);
    }

    @Override
    public StoreManifest manifest() {
        return manifest;
    }

    @Override
    public void close() {
        try {
            zip.close();
        } catch (IOException e) {
            LOGGER.log(System.Logger.Level.WARNING, "Closing the metadata store " + zip.getName() + " failed", e);
        }
    }

    private <T> Optional<T> read(String aEntry, Class<T> aType) {
        ZipEntry entry = zip.getEntry(aEntry);
        if (entry == null) {
            return Optional.empty();
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // Parse failures can be IOExceptions or runtime exceptions; both are caught, so one
            // bad entry never fails the caller.
            return Optional.of(MAPPER.readValue(in, aType));
        } catch (IOException | RuntimeException e) {
            // A broken entry is not served; presence() tells it apart from an absent one.
            LOGGER.log(System.Logger.Level.WARNING, zip.getName() + ": " + aEntry + " does not load: " + e.getMessage());
            return Optional.empty();
        }
    }

    /** The keys stored under a folder, sorted. */
    private List<String> names(String aFolder) {
        // Example: with PRODUCTS, the entry products/standards/sendig/ar-1-0.json gives
        // standards/sendig/ar-1-0; names outside the folder or not ending in .json are skipped.
        return zip.stream().map(ZipEntry::getName)
                .filter(n -> n.startsWith(aFolder) && n.endsWith(SUFFIX))
                .map(n -> n.substring(aFolder.length(), n.length() - SUFFIX.length()))
                .sorted().toList();
    }

    /**
     * Writes a store file, replacing it atomically. Entries of an existing store that this write does not carry are
     * kept; an entry it does carry replaces the stored one only with {@code aOverwriteExisting}.
     *
     * @return the written keys and ids that kept their stored entry instead
     */
    public static List<String> write(Path aStoreFile, StoreManifest aManifest, Map<String, StoredProduct> aProducts,
            Map<String, StoredCtPackage> aCtPackages, boolean aOverwriteExisting) throws IOException {
        // toAbsolutePath keeps getParent non-null for a bare file name, and putting the temp file
        // in the same folder keeps the later move on one file system, which ATOMIC_MOVE needs.
        Path parent = aStoreFile.toAbsolutePath().getParent();
        Path part = Files.createTempFile(parent, FILE_NAME, ".part");
        // Names copied from the old archive; putAll skips them, so an entry that was kept is not
        // written a second time.
        Set<String> written = new HashSet<>();
        List<String> kept = new ArrayList<>();
        try {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(part))) {
                if (Files.exists(aStoreFile)) {
                    try (ZipFile old = new ZipFile(aStoreFile.toFile())) {
                        for (ZipEntry entry : old.stream().toList()) {
                            String name = entry.getName();
                            // An old entry is incoming when the new maps carry its key: products/
                            // names are looked up in aProducts, ct/ names in aCtPackages, and any
                            // other name never counts.
                            boolean incoming = name.startsWith(PRODUCTS)
                                    ? aProducts.containsKey(key(name, PRODUCTS))
                                    : name.startsWith(CT) && aCtPackages.containsKey(key(name, CT));
                            // The old manifest is always dropped for the new one; with overwrite,
                            // an incoming old entry is dropped so the new value takes its place.
                            if (name.equals(MANIFEST) || (incoming && aOverwriteExisting)) {
                                continue;
                            }
                            if (incoming) {
                                kept.add(key(name, name.startsWith(PRODUCTS) ? PRODUCTS : CT));
                            }
                            try (InputStream in = old.getInputStream(entry)) {
                                put(out, name, in.readAllBytes());
                            }
                            written.add(name);
                        }
                    }
                }
                put(out, MANIFEST, MAPPER.writeValueAsBytes(aManifest));
                putAll(out, PRODUCTS, aProducts, written);
                putAll(out, CT, aCtPackages, written);
            }
            // The move runs only after the stream is closed, so a failure during writing leaves
            // the old store as it was.
            Files.move(part, aStoreFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is gone, so this only removes a leftover after
            // a failure.
            Files.deleteIfExists(part);
        }
        return kept;
    }

    /**
     * Example: products/standards/sendig/ar-1-0.json with PRODUCTS gives standards/sendig/ar-1-0;
     * a name without .json is returned whole.
     */
    private static String key(String aName, String aFolder) {
        return aName.endsWith(SUFFIX) ? aName.substring(aFolder.length(), aName.length() - SUFFIX.length()) : aName;
    }

    private static void putAll(ZipOutputStream aOut, String aFolder, Map<String, ?> aValues, Set<String> aWritten)
            throws IOException {
        for (var e : aValues.entrySet()) {
            String name = aFolder + e.getKey() + SUFFIX;
            if (!aWritten.contains(name)) {
                put(aOut, name, MAPPER.writeValueAsBytes(e.getValue()));
            }
        }
    }

    private static void put(ZipOutputStream aOut, String aName, byte[] aBytes) throws IOException {
        // ZipOutputStream rejects a second entry with the same name; the written set in write()
        // keeps that from happening.
        aOut.putNextEntry(new ZipEntry(aName));
        aOut.write(aBytes);
        aOut.closeEntry();
    }
}
