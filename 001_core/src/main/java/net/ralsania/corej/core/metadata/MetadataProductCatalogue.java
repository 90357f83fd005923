package net.ralsania.corej.core.metadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.ralsania.corej.core.CoreLibraryAccess;
import net.ralsania.corej.core.metadata.pickle.PickleStandards;

import org.jspecify.annotations.Nullable;

/**
 * The metadata products the engine can offer: the products of the pickle cache's
 * {@value PickleStandards#DETAILS}, joined by the CDISC Library API's implementation guides when an API key is
 * configured.
 *
 * @param keys    product keys {@code standards/<standard>/<version>}, pickle products first, in list order
 * @param sources the sources actually read
 */
public record MetadataProductCatalogue(List<String> keys, List<String> sources) {

    private static final System.Logger LOGGER = System.getLogger(MetadataProductCatalogue.class.getName());

    /**
     * The catalogue of the configured sources. A missing or unreadable pickle cache contributes nothing (the caller
     * reports it). The API cache directory lists nothing: a seeded cache holds responses, not a product list.
     */
    public static MetadataProductCatalogue configured(@Nullable String aPickleDir, @Nullable String aApiCacheDir) {
        // A key offered by both sources is kept once, at the position the pickle cache gave it.
        Set<String> keys = new LinkedHashSet<>();
        List<String> sources = new ArrayList<>();
        if (aPickleDir != null) {
            try {
                keys.addAll(PickleStandards.keys(Path.of(aPickleDir)));
                sources.add("pickle cache " + aPickleDir);
            } catch (IOException | RuntimeException e) {
                LOGGER.log(System.Logger.Level.WARNING, "No products from the pickle cache " + aPickleDir + ": " + e);
            }
        }
        // The API is asked only when access is configured; otherwise the catalogue holds the
        // pickle products alone.
        Optional<CoreLibraryAccess> access = CoreLibraryAccess.openIfConfigured();
        if (access.isPresent()) {
            // The access is closed once the guide keys are listed.
            try (CoreLibraryAccess api = access.get()) {
                List<String> guides = api.listImplementationGuideKeys();
                // The API is named as a source only when it returned guides.
                if (!guides.isEmpty()) {
                    keys.addAll(guides);
                    sources.add("CDISC Library API");
                }
            }
        }
        // Both lists are immutable copies, and keys have no duplicates.
        return new MetadataProductCatalogue(List.copyOf(keys), List.copyOf(sources));
    }
}
