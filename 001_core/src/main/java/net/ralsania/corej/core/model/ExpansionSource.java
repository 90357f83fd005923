package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where a generated rule takes the names it expands a wildcard over ({@code Expansion.source}): the standard
 * library's variables, the dataset's columns or the Define-XML's variables.
 */
@Getter
@RequiredArgsConstructor
public enum ExpansionSource {
  /**
   * Lower-case spellings, unlike Executability's. Changing one means existing Expansion.source
   * values no longer read.
   */
  LIBRARY("library"),
  DATASET("dataset"),
  DEFINE("define");

  /** The spelling in rule JSON, which is also how it is read back. */
  @JsonValue
  private final String jsonValue;
}
