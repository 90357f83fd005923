package net.ralsania.corej.core.expr;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The retired metadata operands: names once read as operands of the variable cursor, now read through the cursor
 * calls. Both the built-in spelling ({@code $variable_name}) and the bare one ({@code variable_name}) are refused
 * with the replacement.
 */
public final class MetadataOperandMapping {

  /**
   * Keys are the bare spellings; the $ spelling is derived from them, so a new retired operand
   * needs one entry here.
   */
  private static final Map<String, String> BARE = Map.of(
      "variable_name", "write varname() — the name of the variable under the cursor (same meaning)",
      "variable_value", "write value() — the value of the variable under the cursor (same meaning)");

  private static final Set<String> QUALIFIED =
      BARE.keySet().stream().map(n -> "$" + n).collect(Collectors.toUnmodifiableSet());

  private MetadataOperandMapping() {}

  /** The retired operands in their built-in spelling, {@code $<name>}. */
  public static Collection<String> retiredOperands() {
    return QUALIFIED;
  }

  /** The retired operands in their bare spelling. */
  public static Collection<String> retiredBareOperands() {
    return BARE.keySet();
  }

  /** The replacement advice for a retired operand in either spelling. */
  public static String retiredOperandHint(String name) {
    // One leading $ is stripped, so both spellings find the same advice; an unknown name gets a
    // fixed text, never null.
    return BARE.getOrDefault(name.startsWith("$") ? name.substring(1) : name, "not a retired operand");
  }

  /** The refusal for an operand reference, or {@code null} when it is not a retired operand. */
  static @Nullable String refusal(String name) {
    // Either spelling is refused; any other name gives null.
    return QUALIFIED.contains(name) || BARE.containsKey(name)
        ? "retired operand '" + name + "': " + retiredOperandHint(name) : null;
  }
}
