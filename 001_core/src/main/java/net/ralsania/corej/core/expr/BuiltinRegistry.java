package net.ralsania.corej.core.expr;

import java.util.Collection;
import java.util.Set;

/**
 * The engine's built-in operands: values of the run, not of a row, written {@code $<name>} in an expression and
 * by their bare name in an output list. They win over a binding of the same name.
 */
public final class BuiltinRegistry {

  /** The bare names: the dataset under check, its domain, and the standard and version the run validates. */
  private static final Set<String> NAMES = Set.of("dataset_name", "domain", "standard", "standard_version");

  private BuiltinRegistry() {}

  /** Every built-in name, bare. */
  public static Collection<String> names() {
    // Set.of is immutable and its iteration order is unspecified.
    return NAMES;
  }

  /** Whether the bare {@code name} (no {@code $}) is a built-in operand. */
  public static boolean isBuiltin(String name) {
    // The lookup is case-sensitive and expects the name without its '$'.
    return NAMES.contains(name);
  }
}
