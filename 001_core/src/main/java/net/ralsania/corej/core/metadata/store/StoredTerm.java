/*
 * A codelist term record; StoredLists turns null synonyms into an empty list and makes the stored
 * list immutable.
 */
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** One term of a codelist. */
public record StoredTerm(@Nullable String conceptId, @Nullable String submissionValue,
        @Nullable String preferredTerm, List<String> synonyms) {
    public StoredTerm {
        synonyms = StoredLists.of(synonyms);
    }
}
