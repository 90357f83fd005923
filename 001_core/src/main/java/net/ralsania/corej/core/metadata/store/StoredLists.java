package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** The list convention of the stored records: null reads as empty, and a stored list is immutable. */
final class StoredLists {

    private StoredLists() {}

    /**
     * A list holding a null element throws, because List.copyOf refuses nulls.
     */
    static <T> List<T> of(@Nullable List<T> aList) {
        // List.copyOf returns an already immutable list itself, so unchanged lists stay shared.
        return aList == null ? List.of() : List.copyOf(aList);
    }
}
