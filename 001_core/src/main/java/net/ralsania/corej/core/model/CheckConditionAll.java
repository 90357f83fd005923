package net.ralsania.corej.core.model;

import java.util.List;

import lombok.Value;

/** The {@code all:} condition: every one of its conditions holds. */
@Value
public class CheckConditionAll implements CheckCondition {
  List<CheckCondition> conditions;

  public CheckConditionAll(List<CheckCondition> conditions) {
    // An unmodifiable copy, so later edits to the caller's list never reach this condition. A null
    // list or null element throws.
    this.conditions = List.copyOf(conditions);
  }
}
