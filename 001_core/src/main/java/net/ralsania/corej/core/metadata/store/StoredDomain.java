/*
 * A CDASH domain record whose constructor turns a null field list into an empty, immutable one.
 */
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A CDASH domain and its fields. */
public record StoredDomain(@Nullable String name, @Nullable String label, @Nullable String ordinal,
        @Nullable String description, List<StoredField> fields) {
    public StoredDomain {
        fields = StoredLists.of(fields);
    }
}
