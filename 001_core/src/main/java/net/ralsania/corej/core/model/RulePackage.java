package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/** A rule package file: its rules, each filed under its key, in file order. */
@Data
@NoArgsConstructor
public class RulePackage {

  /**
   * Jackson binds a Map as a LinkedHashMap by default, which keeps the file order.
   */
  @JsonProperty("rules")
  private @Nullable Map<String, Rule> rules;
}
