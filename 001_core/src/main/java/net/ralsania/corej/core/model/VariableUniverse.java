package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The variables a rule's variable cursor walks ({@code Variable_Universe}): the dataset's own columns, the
 * standard's variables for the dataset, or the variables its Define-XML declares.
 */
@Getter
@RequiredArgsConstructor
public enum VariableUniverse {
  /**
   * Rule JSON holds the spellings in brackets, not the constant names, so a changed spelling stops
   * existing rules from reading.
   */
  DATASET("Dataset"),
  LIBRARY("Library"),
  DEFINE("Define");

  /** The spelling in rule JSON, which is also how it is read back. */
  @JsonValue
  private final String jsonValue;
}
