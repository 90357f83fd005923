package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A CDASH implementation scenario of a class, with its fields. */
public record StoredScenario(@Nullable String scenario, @Nullable String domain, @Nullable String domainName,
        @Nullable String ordinal, List<StoredField> fields) {
    /**
     * Null fields become empty rather than null.
     */
    public StoredScenario {
        fields = StoredLists.of(fields);
    }
}
