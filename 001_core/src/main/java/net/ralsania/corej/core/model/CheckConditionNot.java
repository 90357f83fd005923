package net.ralsania.corej.core.model;

import lombok.Value;

/** The {@code not:} condition: its one condition does not hold. */
@Value
public class CheckConditionNot implements CheckCondition {
  /**
   * The one negated condition, written back under the single key not.
   */
  CheckCondition condition;
}
