package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Mutable Jackson binding of a citation; all four properties are optional. Unrecognised keys are
 * kept in order, not rejected, and do not affect equality or toString.
 */
@Setter
@Getter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class Citation {
  @JsonProperty("Cited_Guidance")
  private @Nullable String citedGuidance;

  @JsonProperty("Document")
  private @Nullable String document;

  @JsonProperty("Item")
  private @Nullable String item;

  @JsonProperty("Section")
  private @Nullable String section;

  /** Keys seen during deserialization that map to no property, in the order they appeared. */
  @JsonIgnore
  @Setter(AccessLevel.NONE)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private @Nullable SequencedSet<String> unknownKeys;

  /** Shared immutable empty set, so objects without unknown keys allocate nothing. */
  private static final SequencedSet<String> NO_UNKNOWN_KEYS =
      Collections.unmodifiableSequencedSet(new LinkedHashSet<>());

  @JsonAnySetter
  void recordUnknownKey(String name, @Nullable Object value) {
    // Created only when the first unknown key arrives; duplicates collapse because it is a set,
    // keeping first-seen order.
    if (unknownKeys == null) unknownKeys = new LinkedHashSet<>();
    unknownKeys.add(name);
  }

  /**
   * Insertion-ordered, unmodifiable view of the unrecognized keys seen during deserialization —
   * empty when none were seen.
   */
  public SequencedSet<String> getUnknownKeys() {
    // Returns the shared empty set when none were seen, otherwise an unmodifiable live view.
    return unknownKeys == null ? NO_UNKNOWN_KEYS : Collections.unmodifiableSequencedSet(unknownKeys);
  }
}
