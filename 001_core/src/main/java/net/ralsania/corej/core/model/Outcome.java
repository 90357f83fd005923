package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/** A rule's {@code Outcome}: the finding messages and what a finding reports. */
@Data
@NoArgsConstructor
public class Outcome {

  /**
   * Every field stays null when its key is absent, not empty. The list elements may be null as
   * written.
   */
  @JsonProperty("Message")
  private @Nullable String message;

  /** The message of a RECORD-level rule folded into one dataset finding. */
  @JsonProperty("Message_Folded")
  private @Nullable String messageFolded;

  /** The values a finding reports: columns, metadata names or {@code $binding}s. */
  @JsonProperty("Output_Variables")
  private @Nullable List<@Nullable String> outputVariables;

  /** Columns whose row findings survive a fold. */
  @JsonProperty("Keep_Row_Findings")
  private @Nullable List<@Nullable String> keepRowFindings;
}
