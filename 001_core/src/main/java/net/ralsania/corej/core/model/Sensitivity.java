package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The granularity a rule's findings are reported at ({@code Sensitivity}), coarsest first. */
@Getter
@RequiredArgsConstructor
public enum Sensitivity {
  /**
   * Declaration order is coarsest first, so ordinal and compareTo order by granularity. Reordering
   * the constants changes that.
   */
  STUDY("Study"),
  DATASET("Dataset"),
  GROUP("Group"),
  RECORD("Record");

  /** The spelling in rule JSON, which is also how it is read back. */
  @JsonValue
  private final String jsonValue;
}
