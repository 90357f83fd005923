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
 * Mutable Jackson binding of one reference of an authority standard: where the rule comes from and the guidance
 * it cites. Like its siblings it records unknown keys instead of failing.
 */
@Data
@NoArgsConstructor
public class Reference {

  @JsonProperty("Origin")
  private @Nullable String origin;

  @JsonProperty("Version")
  private @Nullable String version;

  @JsonProperty("Citations")
  private @Nullable List<Citation> citations;

  /**
   * Left out of equals, hashCode and toString, so references with the same data compare equal
   * whatever stray keys they carried.
   */
  @JsonIgnore
  @Setter(AccessLevel.NONE)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private @Nullable SequencedSet<String> unknownKeys;

  /**
   * Jackson calls this for every key without a matching property, so a stray key is recorded
   * instead of failing the read. Only the name is kept.
   */
  @JsonAnySetter
  void recordUnknownKey(String name, @Nullable Object value) {
    // Created lazily, so a reference without stray keys keeps the field null.
    if (unknownKeys == null) unknownKeys = new LinkedHashSet<>();
    unknownKeys.add(name);
  }

  /** Insertion-ordered, unmodifiable view of the unrecognized keys — empty when none were seen. */
  public SequencedSet<String> getUnknownKeys() {
    // An empty SortedSet is also a SequencedSet, which lets the empty case fit the return type.
    return unknownKeys == null ? Collections.emptySortedSet() : Collections.unmodifiableSequencedSet(unknownKeys);
  }
}
