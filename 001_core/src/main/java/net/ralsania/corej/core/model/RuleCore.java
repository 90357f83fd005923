package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/** A rule's {@code Core} block: its published id. */
@Data
@NoArgsConstructor
public class RuleCore {

  /**
   * Where given, this id takes precedence over the key the package files the rule under.
   */
  @JsonProperty("Id")
  private @Nullable String id;
}
