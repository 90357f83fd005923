package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Mutable Jackson binding of an authority standard; every property may be absent and so is
 * nullable. Unknown keys are recorded rather than failing, and are left out of equality and
 * toString.
 */
@Setter
@Getter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class AuthorityStandard {
  @JsonProperty("Name")
  private @Nullable String name;

  @JsonProperty("Version")
  private @Nullable String version;

  @JsonProperty("Substandard")
  private @Nullable String substandard;

  @JsonProperty("References")
  private @Nullable List<Reference> references;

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
    // Allocated lazily on the first unknown key, so an object with none keeps a null field and
    // shares the empty set.
    if (unknownKeys == null) unknownKeys = new LinkedHashSet<>();
    unknownKeys.add(name);
  }

  /**
   * Insertion-ordered, unmodifiable view of the unrecognized keys seen during deserialization —
   * empty when none were seen.
   */
  public SequencedSet<String> getUnknownKeys() {
    // A fresh unmodifiable view each call; it reflects keys added later but cannot be used to
    // change them.
    return unknownKeys == null ? NO_UNKNOWN_KEYS : Collections.unmodifiableSequencedSet(unknownKeys);
  }
}
