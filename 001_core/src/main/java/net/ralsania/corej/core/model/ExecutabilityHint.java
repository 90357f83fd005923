/*
 * Holds a category and detail text read from JSON; Jackson passes each key with no matching
 * property to recordUnknownKey, which keeps only the key names, and getUnknownKeys exposes them
 * read-only.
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

/**
 * Diagnostic payload with a category and a detail text.
 *
 * <p>Unknown JSON keys are captured in {@link #unknownKeys} and surfaced
 * through {@link #getUnknownKeys()}.</p>
 */
@Data
@NoArgsConstructor
public class ExecutabilityHint {

  @JsonProperty("Category")
  private @Nullable String category;

  @JsonProperty("Detail")
  private @Nullable String detail;

  /**
   * Stays null until the first unknown key arrives, and is left out of equals, hashCode and
   * toString, so hints that differ only in unknown keys compare equal.
   */
  @JsonIgnore
  @Setter(AccessLevel.NONE)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private @Nullable SequencedSet<String> unknownKeys;

  private static final SequencedSet<String> NO_UNKNOWN_KEYS =
      Collections.unmodifiableSequencedSet(new LinkedHashSet<>());

  public ExecutabilityHint(@Nullable String category, @Nullable String detail) {
    this.category = category;
    this.detail = detail;
  }

  /**
   * The value is dropped; a repeated name is stored once and keeps its first-seen position.
   */
  @JsonAnySetter
  void recordUnknownKey(String name, @Nullable Object value) {
    if (unknownKeys == null) {
      unknownKeys = new LinkedHashSet<>();
    }

    unknownKeys.add(name);
  }

  /**
   * With no keys recorded the shared empty set is returned; otherwise a read-only view that also
   * shows keys added later.
   */
  public SequencedSet<String> getUnknownKeys() {
    return unknownKeys == null ? NO_UNKNOWN_KEYS : Collections.unmodifiableSequencedSet(unknownKeys);
  }
}
