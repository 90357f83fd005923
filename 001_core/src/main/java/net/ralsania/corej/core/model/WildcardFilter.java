/*
 * Binds optional min and max integers from JSON and tests values against them as an inclusive
 * range. Any other key's name is recorded, and the value is discarded.
 */
package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Data
@NoArgsConstructor
public class WildcardFilter {

    @JsonProperty("min")
    private @Nullable Integer min;

    @JsonProperty("max")
    private @Nullable Integer max;

    @JsonIgnore
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private @Nullable SequencedSet<String> unknownKeys;

    /**
     * Only the key name is kept, so a repeated key appears once.
     */
    @JsonAnySetter
    void recordUnknownKey(String name, @Nullable Object value) {
        if (unknownKeys == null) unknownKeys = new LinkedHashSet<>();
        unknownKeys.add(name);
    }

    /** Keys not consumed by this class's known properties, kept rather than silently dropped. */
    public SequencedSet<String> getUnknownKeys() {
        return unknownKeys == null ? NO_UNKNOWN_KEYS : Collections.unmodifiableSequencedSet(unknownKeys);
    }

    private static final SequencedSet<String> NO_UNKNOWN_KEYS = Collections.unmodifiableSequencedSet(new LinkedHashSet<>());

    /**
     * Whether {@code value} satisfies this filter's bounds, each of which defaults to unbounded when absent.
     */
    public boolean accepts(int value) {
        // The null check must come first, since comparing against a null Integer would unbox it
        // and throw NullPointerException.
        if (min != null && value < min) return false;
        // With min 2 and max 5, 1 fails the check above, 5 passes because the bound is inclusive,
        // and 6 fails; with both bounds null every int passes.
        return max == null || value <= max;
    }
}
