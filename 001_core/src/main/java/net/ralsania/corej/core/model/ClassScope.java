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
 * Include and exclude lists for class scope, both nullable when absent. Unknown keys are collected
 * instead of failing deserialization and excluded from equals, hashCode and toString.
 */
@Setter
@Getter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ClassScope {
  @JsonProperty("Include")
  private @Nullable List<String> include;

  @JsonProperty("Exclude")
  private @Nullable List<String> exclude;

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
    // Lazy allocation keeps objects without stray keys free of a set of their own.
    if (unknownKeys == null) unknownKeys = new LinkedHashSet<>();
    unknownKeys.add(name);
  }

  /**
   * Insertion-ordered, unmodifiable view of the unrecognized keys seen during deserialization —
   * empty when none were seen.
   */
  public SequencedSet<String> getUnknownKeys() {
    // Callers cannot mutate the result; the view tracks the backing set.
    return unknownKeys == null ? NO_UNKNOWN_KEYS : Collections.unmodifiableSequencedSet(unknownKeys);
  }
}
