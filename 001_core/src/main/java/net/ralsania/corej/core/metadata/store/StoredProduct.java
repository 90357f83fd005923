package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** One standards product (an implementation guide or a model), keyed by its store key. */
public record StoredProduct(String key, @Nullable String name, @Nullable String label, @Nullable String version,
        @Nullable String modelHref, @Nullable String description, @Nullable String effectiveDate,
        @Nullable String registrationStatus, @Nullable String source, List<StoredClass> classes,
        List<StoredDataset> datasets, List<StoredDataStructure> dataStructures, List<StoredDomain> domains) {
    /**
     * The key is kept as given and is the only component that is not nullable; every text
     * component may be null.
     */
    public StoredProduct {
        // Readers iterate every list without null checks; an absent list is empty.
        classes = StoredLists.of(classes);
        datasets = StoredLists.of(datasets);
        dataStructures = StoredLists.of(dataStructures);
        domains = StoredLists.of(domains);
    }
}
