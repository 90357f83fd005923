package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether the engine can run a rule as written ({@code Executability}).
 */
@Getter
@RequiredArgsConstructor
public enum Executability {
  /**
   * These spellings, with capitals and spaces, must match rule files exactly. Changing one breaks
   * existing files, but renaming a constant does not.
   */
  EXECUTABLE("Executable"),
  PARTIALLY_EXECUTABLE("Partially Executable"),
  NOT_EXECUTABLE("Not Executable");

  /** The spelling in rule JSON, which is also how it is read back. */
  @JsonValue
  private final String jsonValue;
}
