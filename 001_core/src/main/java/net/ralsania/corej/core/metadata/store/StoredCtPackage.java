/*
 * Holds a terminology package id and its codelists, kept as an unmodifiable list that is never
 * null.
 */
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record StoredCtPackage(@Nullable String id, List<StoredCodelist> codelists) {
    public StoredCtPackage {
        // A null list becomes empty, and List.copyOf throws on null elements.
        codelists = codelists == null ? List.of() : List.copyOf(codelists);
    }
}
