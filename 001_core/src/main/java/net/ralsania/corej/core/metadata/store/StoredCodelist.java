package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A controlled-terminology codelist of a CT package, with its terms. */
public record StoredCodelist(@Nullable String conceptId, @Nullable String submissionValue, @Nullable String name,
        @Nullable String preferredTerm, @Nullable String extensible, List<String> synonyms, List<StoredTerm> terms) {
    /**
     * Null synonyms or terms become empty, so readers can iterate both without checks.
     */
    public StoredCodelist {
        synonyms = StoredLists.of(synonyms);
        terms = StoredLists.of(terms);
    }
}
