/*
 * Binds JSON Include and Exclude arrays to two nullable string lists. Jackson sends each other key
 * to the any-setter, which keeps its name in first-seen order, and the getter exposes those names
 * read-only.
 */
package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Include and exclude lists for subclasses, read from an object with {@code Include} and {@code Exclude} keys.
 */
@Data
@NoArgsConstructor
public class SubclassScope {

    @JsonProperty("Include")
    private @Nullable List<String> include;

    @JsonProperty("Exclude")
    private @Nullable List<String> exclude;

    /**
     * No setter, and left out of equals, hashCode and toString, so extra keys never affect
     * equality.
     */
    @JsonIgnore
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private @Nullable SequencedSet<String> unknownKeys;

    @JsonAnySetter
    void recordUnknownKey(String name, @Nullable Object value) {
        // Created on the first unknown key, so a scope without extras shares the static empty set;
        // repeated names are stored once.
        if (unknownKeys == null) unknownKeys = new LinkedHashSet<>();
        unknownKeys.add(name);
    }

    /** Keys not consumed by this class's known properties. */
    public SequencedSet<String> getUnknownKeys() {
        // A view, not a copy: keys recorded later still show through it.
        return unknownKeys == null ? NO_UNKNOWN_KEYS : Collections.unmodifiableSequencedSet(unknownKeys);
    }

    private static final SequencedSet<String> NO_UNKNOWN_KEYS = Collections.unmodifiableSequencedSet(new LinkedHashSet<>());
}
