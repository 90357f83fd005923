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
 * Include and exclude lists over a component's domain space, plus a flag for
 * whether split datasets are in scope.
 *
 * <p>Unknown JSON keys are captured in {@link #unknownKeys} and surfaced
 * through {@link #getUnknownKeys()}.</p>
 */
@Data
@NoArgsConstructor
public class DomainScope {

  @JsonProperty("Include")
  private @Nullable List<String> include;

  @JsonProperty("Exclude")
  private @Nullable List<String> exclude;

  @JsonProperty("include_split_datasets")
  private @Nullable Boolean includeSplitDatasets;

  /**
   * Not settable, so unknown keys can only be added while deserializing, and excluded from
   * equality so two scopes with the same fields compare equal.
   */
  @JsonIgnore
  @Setter(AccessLevel.NONE)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private @Nullable SequencedSet<String> unknownKeys;

  /**
   * Shared empty result, so a scope without unknown keys never allocates a set.
   */
  private static final SequencedSet<String> NO_UNKNOWN_KEYS =
      Collections.unmodifiableSequencedSet(new LinkedHashSet<>());

  /**
   * Jackson calls this for every key without a matching property; only the name is kept and the
   * value is dropped.
   */
  @JsonAnySetter
  void recordUnknownKey(String name, @Nullable Object value) {
    if (unknownKeys == null) {
      unknownKeys = new LinkedHashSet<>();
    }

    // A repeated key is recorded once, keeping first-seen order.
    unknownKeys.add(name);
  }

  public SequencedSet<String> getUnknownKeys() {
    // Read-only view: callers see later additions but cannot change the set.
    return unknownKeys == null ? NO_UNKNOWN_KEYS : Collections.unmodifiableSequencedSet(unknownKeys);
  }
}
