package net.ralsania.corej.core.metadata.store;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Expanded metadata, read back in the shapes the model serves.
 */
public interface MetadataStore extends AutoCloseable {

    /** Open an existing store for reading. */
    static MetadataStore open(Path aStore) throws IOException {
        // Only the ZIP-backed implementation is opened here.
        return ZipMetadataStore.open(aStore);
    }

    /**
     * Empty for a key that is not served; presence tells absent apart from malformed.
     */
    Optional<StoredProduct> product(String aKey);

    Optional<StoredCtPackage> ctPackage(String aId);

    /** The published CT package ids. */
    List<String> publishedCtPackages();

    Presence presence(String aKey);

    /** The stored product keys. */
    List<String> productCatalogue();

    StoreManifest manifest();

    @Override
    void close();
}
