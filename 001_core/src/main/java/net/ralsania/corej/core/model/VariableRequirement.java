package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/** {@code Requirements.Variables}: the variables a dataset must carry for the rule to run. */
@Data
@NoArgsConstructor
public class VariableRequirement {

  /** Every one of these must be present. */
  @JsonProperty("All")
  private @Nullable List<String> all;

  /** From each group at least one must be present. */
  @JsonProperty("Any")
  private @Nullable List<@Nullable List<String>> anyGroups;
}
