package net.ralsania.corej.core.expr.eval;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.exec.GroupSplice;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ExprType;

import org.jspecify.annotations.Nullable;

/**
 * Which operands of a call name columns, by function and parameter name.
 */
public final class StrictColumnSlots {

  /**
   * Maps a function name to the parameters whose operands are column names; parameters not listed
   * here may still be splice slots.
   */
  private static final Map<String, Set<String>> NAME_SLOTS =
      Map.ofEntries(
          Map.entry("has_mixed_emptiness_within_group", Set.of("name")),
          Map.entry("has_multiple_values_for", Set.of("name", "key")),
          Map.entry("present_on_multiple_rows_within", Set.of("name")),
          Map.entry("empty_within_except_last_row", Set.of("name")),
          Map.entry("has_next_corresponding_record", Set.of("name", "value")),
          Map.entry("is_sorted_by", Set.of("target")),
          Map.entry("is_unique_relationship", Set.of("name")),
          Map.entry("is_inconsistent_across_dataset", Set.of("name")),
          Map.entry("inconsistent_enumerated_columns", Set.of("name")),
          Map.entry("has_same_values", Set.of("name")),
          Map.entry("contains_all", Set.of("source")),
          Map.entry("is_ordered_subset_of", Set.of("name", "value")));

  private StrictColumnSlots() {}

  /**
   * Whether the operand at {@code position} names a column; false when the
   * function or the position has no parameter.
   */
  public static boolean isStrictColumnSlot(Expr.Call call, int position) {
    Parameter p = parameterAt(call, position);
    // A position past the last parameter maps to a trailing collector if one exists, so variadic
    // operands share its answer.
    return p != null && isStrictColumnSlot(call, p.name());
  }

  /**
   * Whether the parameter names a column, either listed for the function here
   * or a splice slot from {@link GroupSplice#spliceSlots}.
   */
  public static boolean isStrictColumnSlot(Expr.Call call, String parameter) {
    Set<String> named = NAME_SLOTS.get(call.name());
    if (named != null && named.contains(parameter)) {
      return true;
    }
    // Splice slots are asked for every call not matched above, so a function absent from the map
    // can still have column slots.
    for (GroupSplice.Slot slot : GroupSplice.spliceSlots(call)) {
      if (slot.parameter().equals(parameter)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the named parameter is list-typed. */
  public static boolean isListSlot(Expr.Call call, String parameter) {
    FunctionDescriptor d = FunctionRegistry.descriptor(call.name());
    if (d == null) {
      return false;
    }
    for (Parameter p : d.parameters()) {
      if (p.name().equals(parameter)) {
        // The first parameter with this name decides; an unknown function or name gives false.
        return p.type() instanceof ExprType.ListOf;
      }
    }
    return false;
  }

  /** The descriptor parameter name at {@code position}, or null if unknown. */
  public static @Nullable String parameterName(Expr.Call call, int position) {
    Parameter p = parameterAt(call, position);
    return p == null ? null : p.name();
  }

  private static @Nullable Parameter parameterAt(Expr.Call call, int position) {
    FunctionDescriptor d = FunctionRegistry.descriptor(call.name());
    if (d == null) {
      return null;
    }
    List<Parameter> params = d.parameters();
    // Negative positions are not guarded and reach List.get.
    if (position < params.size()) {
      return params.get(position);
    }
    // Positions past the end belong to a trailing collector parameter, if any.
    return !params.isEmpty() && params.get(params.size() - 1).collector()
        ? params.get(params.size() - 1)
        : null;
  }
}
