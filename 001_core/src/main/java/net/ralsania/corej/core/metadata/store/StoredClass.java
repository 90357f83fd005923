package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** An observation class of a product, with its variables, datasets, CDASH domains, scenarios and model fields. */
public record StoredClass(@Nullable String name, @Nullable String label, @Nullable String ordinal,
        List<StoredVariable> classVariables, List<StoredDataset> datasets, @Nullable String description,
        List<StoredDomain> domains, List<StoredScenario> scenarios, List<StoredField> cdashModelFields) {
    /**
     * Null lists, such as members missing from a stored entry or never passed in, become empty,
     * and every list is immutable.
     */
    public StoredClass {
        classVariables = StoredLists.of(classVariables);
        datasets = StoredLists.of(datasets);
        domains = StoredLists.of(domains);
        scenarios = StoredLists.of(scenarios);
        cdashModelFields = StoredLists.of(cdashModelFields);
    }
}
