/*
 * Gathers everything the store needs from a pickle folder, then builds and writes the store in one
 * step. Product pickles become Jackson trees keyed by standard key, and CT packages are found by
 * file name and converted into StoredCodelist lists. StoreSeed.pickle then derives the products,
 * the errata and a digest from the trees. Problems with single files become warnings in the report
 * instead of stopping the run, so a partial cache still seeds a store. A dry run stops after all
 * reading and conversion, just before anything is written.
 */
package net.ralsania.corej.core.metadata.pickle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.corej.core.metadata.store.StoreManifest;
import net.ralsania.corej.core.metadata.store.StoredCodelist;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;
import net.ralsania.corej.core.metadata.store.ZipMetadataStore;
import net.ralsania.corej.core.metadata.store.seed.StoreSeed;

/**
 * Seeds the metadata store of a cache directory from the Python engine's pickle cache. It reads the products named
 * by {@link PickleStandards#DETAILS} (each a {@code products[]}-shaped dict in {@code <standard>-<version>.pkl}) and
 * the CT packages ({@code <root>ct-<yyyy-mm-dd>.pkl}, a dict whose {@code codelists} carry {@code conceptId},
 * {@code submissionValue}, {@code name}, {@code preferredTerm}, {@code extensible}, {@code synonyms} and
 * {@code terms}), runs the seed steps and writes {@link ZipMetadataStore#FILE_NAME} into the target. All reading is
 * done before it returns; the source is not closed.
 */
public final class PickleCacheSeeder {

    /**
     * For example, 'sdtmct-2024-03-29.pkl' matches with the package name 'sdtmct-2024-03-29';
     * names with capitals or another date form are skipped without a warning.
     */
    private static final Pattern CT_FILE = Pattern.compile("([a-z][a-z0-9-]*ct-\\d{4}-\\d{2}-\\d{2})\\.pkl");

    /**
     * Pickled codelists may carry fields StoredCodelist does not know; these are ignored rather
     * than failing the package.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public SeedReport seed(SeedOptions aOptions) throws IOException {
        Path dir = aOptions.source().resolve();
        List<String> warnings = new ArrayList<>();
        // Sorted by key, so StoreSeed receives the products in key order whatever order keys()
        // lists them in.
        Map<String, JsonNode> raw = new TreeMap<>();
        for (String key : PickleStandards.keys(dir)) {
            Path file = dir.resolve(PickleStandards.fileOf(key));
            if (!Files.isRegularFile(file)) {
                warnings.add(key + ": no product pickle " + file.getFileName() + " in " + dir);
                continue;
            }
            try {
                Object product = PickleStandards.unpickle(file);
                if (product instanceof Map<?, ?>) {
                    raw.put(key, MAPPER.valueToTree(product));
                } else {
                    warnings.add(key + ": " + file.getFileName() + " holds no product dict");
                }
            } catch (IOException e) {
                warnings.add(key + ": " + e.getMessage());
            }
        }
        Map<String, StoredCtPackage> ct = new TreeMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting fixes the order of reading and of the warnings on every file system.
            for (Path file : files.sorted().toList()) {
                Matcher m = CT_FILE.matcher(file.getFileName().toString());
                if (m.matches()) {
                    try {
                        // A pickle that is not a dict is read as an empty one rather than
                        // reported.
                        Map<?, ?> pkg = PickleStandards.unpickle(file) instanceof Map<?, ?> p ? p : Map.of();
                        ct.put(m.group(1), new StoredCtPackage(m.group(1),
                                MAPPER.convertValue(pkg.get("codelists"), new TypeReference<List<StoredCodelist>>() {})));
                    } catch (IOException | RuntimeException e) {
                        // Runtime failures of the conversion are caught too, so one bad package is
                        // skipped with a warning while the rest are still stored.
                        warnings.add("CT package " + m.group(1) + " not read: " + e.getMessage());
                    }
                }
            }
        }
        StoreSeed.Result result = StoreSeed.pickle(raw);
        warnings.addAll(result.warnings());
        // The warning count already includes the warnings from StoreSeed.
        String counts = result.products().size() + " products, " + ct.size() + " CT packages, "
                + result.errataApplied().size() + " errata applied, " + warnings.size() + " warnings";
        Path store = ZipMetadataStore.fileIn(aOptions.targetDir());
        if (aOptions.dryRun()) {
            return new SeedReport("dry run, nothing written: " + counts + " for " + store, warnings);
        }
        // Records where the data came from (null if the source names none), when it was seeded and
        // the errata state, next to the given API URL.
        StoreManifest manifest = new StoreManifest(StoreManifest.FORMAT, StoreSeed.SOURCE_PICKLE,
                aOptions.source().provenance().orElse(null), Instant.now().toString(), aOptions.apiUrl(),
                result.errataDigest(), result.supplementsRef());
        Files.createDirectories(aOptions.targetDir());
        // Returns the entries left untouched because they were already stored and overwriting was
        // not asked for.
        List<String> kept = ZipMetadataStore.write(store, manifest, result.products(), ct,
                aOptions.overwriteExisting());
        return new SeedReport(counts + ", written to " + store + (kept.isEmpty() ? ""
                : "; kept " + kept.size() + " entries already stored (overwrite existing to replace them)"), warnings);
    }
}
