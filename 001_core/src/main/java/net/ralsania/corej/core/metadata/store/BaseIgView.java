package net.ralsania.corej.core.metadata.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A successor implementation guide exposed as its base plus only its added content.
 * The composition reads two stored artefacts and writes nothing back.
 */
public final class BaseIgView {

    /** The declared successor relationships served as base-plus-additions. */
    static final Map<String, String> BASE_IG =
            Map.of("standards/sendig/ar-1-0", "standards/sendig/3-1",
                    "standards/sendig/dart-1-1", "standards/sendig/3-1",
                    "standards/sendig/dart-1-2", "standards/sendig/3-1-1");

    /**
     * Static utility; never instantiated.
     */
    private BaseIgView() {}

    /**
     * @param addedDatasets the base datasets the successor did not restate — its additions
     */
    record Composition(StoredProduct product, String baseKey, List<String> addedDatasets) {
        Composition {
            addedDatasets = List.copyOf(addedDatasets);
        }
    }

    /** The base a successor implementation guide is composed over, or null if it serves its own. */
    static @Nullable String baseKeyFor(@Nullable String aIgKey) {
        return aIgKey == null ? null : BASE_IG.get(aIgKey);
    }

    /**
     * The product for a key with base-plus-additions applied when that key is a successor
     * implementation guide — otherwise exactly the stored product.
     */
    public static Optional<StoredProduct> productOf(MetadataStore aStore, String aKey) {
        var stored = aStore.product(aKey);
        var baseKey = baseKeyFor(aKey);
        if (stored.isEmpty() || baseKey == null) {
            return stored;
        }
        // When the base is missing from the store, the successor is served exactly as stored,
        // without additions.
        return Optional.of(aStore.product(baseKey)
                .map(base -> compose(stored.get(), base).product())
                .orElse(stored.get()));
    }

    /**
     * Compose the successor with the base's additional datasets. A base dataset is an
     * addition when the successor does not restate it by name; additions are folded into
     * the successor's classes by the letters of the class name, continuing the successor's
     * numeric dataset and class ordinal series. A base dataset whose class the successor
     * does not have is added under its base class.
     */
    static Composition compose(StoredProduct aIg, StoredProduct aBase) {
        Set<String> igNames = new HashSet<>();
        int maxDatasetOrdinal = 0;
        int maxClassOrdinal = 0;
        for (var klass : aIg.classes()) {
            // Missing or non-numeric ordinals count as 0, so a successor without any numeric
            // ordinals numbers its additions from 1.
            maxClassOrdinal = Math.max(maxClassOrdinal, ordinal(klass.ordinal()));
            for (var ds : klass.datasets()) {
                igNames.add(upper(ds.name()));
                maxDatasetOrdinal = Math.max(maxDatasetOrdinal, ordinal(ds.ordinal()));
            }
        }
        List<StoredClass> baseClasses = new ArrayList<>(aBase.classes());
        // Bases are walked in ordinal order so new ordinals follow base order; List.sort is
        // stable, so ties keep their stored order.
        baseClasses.sort(Comparator.comparingInt(c -> ordinal(c.ordinal())));
        List<StoredClass> addedClasses = new ArrayList<>();
        List<List<StoredDataset>> addedByClass = new ArrayList<>();
        List<String> added = new ArrayList<>();
        int nextDataset = maxDatasetOrdinal;
        for (var klass : baseClasses) {
            List<StoredDataset> datasets = new ArrayList<>(klass.datasets());
            datasets.sort(Comparator.comparingInt(d -> ordinal(d.ordinal())));
            List<StoredDataset> fromThisClass = new ArrayList<>();
            for (var ds : datasets) {
                // Names are compared case-insensitively; unnamed base datasets are never added.
                if (ds.name() != null && !igNames.contains(upper(ds.name()))) {
                    // Example: when the successor's highest dataset ordinal is 12, three additions
                    // receive "13", "14" and "15".
                    nextDataset++;
                    fromThisClass.add(new StoredDataset(ds.name(), ds.label(),
                            Integer.toString(nextDataset), ds.datasetStructure(),
                            ds.variables(), ds.description(), ds.status()));
                    added.add(ds.name());
                }
            }
            if (!fromThisClass.isEmpty()) {
                addedClasses.add(klass);
                addedByClass.add(fromThisClass);
            }
        }
        if (added.isEmpty()) {
            // The stored successor instance is returned unchanged.
            return new Composition(aIg, aBase.key(), List.of()); // a restated view: nothing to add
        }
        List<StoredClass> classes = new ArrayList<>();
        boolean[] placed = new boolean[addedClasses.size()];
        for (var klass : aIg.classes()) {
            List<StoredDataset> datasets = new ArrayList<>(klass.datasets());
            for (int i = 0; i < addedClasses.size(); i++) {
                // No break after a match, so two base classes whose letters agree both fold into
                // the same successor class.
                if (sameClass(klass, addedClasses.get(i))) {
                    datasets.addAll(addedByClass.get(i));
                    placed[i] = true;
                }
            }
            // Successor classes that gain nothing are reused as they are; only classes that
            // changed are rebuilt.
            classes.add(datasets.size() == klass.datasets().size() ? klass
                    : withDatasets(klass, klass.ordinal(), datasets));
        }
        int nextClass = maxClassOrdinal;
        for (int i = 0; i < addedClasses.size(); i++) {
            if (!placed[i]) {
                // Classes the successor lacks are appended after all of its own, numbered from its
                // highest class ordinal plus one.
                nextClass++;
                classes.add(withDatasets(addedClasses.get(i), Integer.toString(nextClass),
                        addedByClass.get(i)));
            }
        }
        // Only classes is replaced; the product's top-level datasets, data structures and domains
        // remain the successor's own.
        var product = new StoredProduct(aIg.key(), aIg.name(), aIg.label(), aIg.version(),
                aIg.modelHref(), aIg.description(), aIg.effectiveDate(), aIg.registrationStatus(),
                aIg.source(), classes, aIg.datasets(), aIg.dataStructures(), aIg.domains());
        return new Composition(product, aBase.key(), added);
    }

    private static StoredClass withDatasets(StoredClass aClass, @Nullable String aOrdinal,
            List<StoredDataset> aDatasets) {
        return new StoredClass(aClass.name(), aClass.label(), aOrdinal, aClass.classVariables(),
                aDatasets, aClass.description(), aClass.domains(), aClass.scenarios(),
                aClass.cdashModelFields());
    }

    /** The same class, compared by the letters of its name only, ignoring case, spaces and punctuation. */
    private static boolean sameClass(StoredClass aLeft, StoredClass aRight) {
        return letters(aLeft.name()).equals(letters(aRight.name()));
    }

    private static String letters(@Nullable String aName) {
        // "Findings About" and "FINDINGS-ABOUT" both reduce to "FINDINGSABOUT"; a null name
        // reduces to "", so two unnamed classes count as the same class.
        return aName == null ? "" : upper(aName).replaceAll("[^A-Z]", "");
    }

    private static String upper(@Nullable String aName) {
        return aName == null ? "" : aName.toUpperCase(Locale.ROOT);
    }

    private static int ordinal(@Nullable String aOrdinal) {
        if (aOrdinal == null) {
            return 0;
        }
        try {
            return Integer.parseInt(aOrdinal.trim());
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }
}
