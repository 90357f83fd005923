package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Collection;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How a record's value must relate to the next corresponding record's value: the {@code relation} argument of
 * the next-record readers.
 */
@Getter
@RequiredArgsConstructor
public enum NextRecordRelation {
  /**
   * SPELLINGS follows this declaration order, since it is built from values(). The list it builds
   * is unmodifiable.
   */
  EQUAL("equal"),
  NOT_EQUAL("not_equal"),
  LESS("less"),
  LESS_OR_EQUAL("less_or_equal"),
  GREATER("greater"),
  GREATER_OR_EQUAL("greater_or_equal");

  /** Every accepted spelling of the {@code relation} argument. */
  public static final Collection<String> SPELLINGS =
      Arrays.stream(values()).map(NextRecordRelation::getJsonValue).toList();

  /** The spelling as the argument is written, which is also how it is read back. */
  @JsonValue
  private final String jsonValue;
}
