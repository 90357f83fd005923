package net.ralsania.corej.core.expr;

import java.util.Locale;

/**
 * Classifies a name as written into its {@link OperandKind}:
 *
 * <ul>
 *   <li>{@code $name}: a {@link OperandKind#BUILTIN} when {@link BuiltinRegistry} knows the bare name, else a
 *       binding ({@link OperandKind#OPERATION_REF});
 *   <li>{@code Q.$matched}: the {@link OperandKind#MATCHED_FLAG} of the match entry {@code Q};
 *   <li>{@code Q.COL}: a {@link OperandKind#DOTTED_REF};
 *   <li>a name holding {@code --}, {@code *}, {@code ${…}} or the lower-case {@code xx} placeholder: a
 *       {@link OperandKind#WILDCARD_COLUMN};
 *   <li>anything else: a {@link OperandKind#COLUMN}.
 * </ul>
 */
public final class OperandClassifier {

  /** The column part of a matched-flag reference. */
  public static final String MATCHED = "$matched";

  private OperandClassifier() {}

  /**
   * The kind of {@code name}. {@code position} is the name's offset in its source for the error message, or
   * {@code -1} when it has none; a name that no kind fits (empty, a bare {@code $}, an empty part around a dot,
   * an unclosed {@code ${}) is refused.
   */
  public static OperandKind classify(String name, int position) {
    // The checks run in this order and the first that fits is named; a lone $ counts as an empty
    // name.
    String fault = name.isEmpty() || "$".equals(name) ? "an empty name"
        : name.startsWith(".") || name.endsWith(".") || name.contains("..") ? "a name part is empty around a '.'"
        : unclosedInterpolation(name) ? "'${' is not closed by '}'" : null;
    if (fault != null) {
      throw new ExpressionException("cannot read the name '" + name + "': " + fault
          + (position < 0 ? "" : " (at position " + position + ")"));
    }
    // A name starting with ${ is an interpolation, not a builtin or binding, and goes on to the
    // wildcard test.
    if (name.startsWith("$") && !name.startsWith("${")) {
      return BuiltinRegistry.isBuiltin(name.substring(1)) ? OperandKind.BUILTIN : OperandKind.OPERATION_REF;
    }
    int dot = name.indexOf('.');
    if (dot > 0) {
      // Only the text after the first dot is compared, so Q.$matched is a flag and Q.COL a dotted
      // reference.
      return MATCHED.equals(name.substring(dot + 1)) ? OperandKind.MATCHED_FLAG : OperandKind.DOTTED_REF;
    }
    // The xx placeholder counts only when the name has an upper-case letter: AExxDTC is a
    // wildcard, while an all lower-case name holding xx is a plain column.
    boolean wildcard = name.contains("--") || name.indexOf('*') >= 0 || name.contains("${")
        || (name.contains("xx") && !name.equals(name.toLowerCase(Locale.ROOT)));
    return wildcard ? OperandKind.WILDCARD_COLUMN : OperandKind.COLUMN;
  }

  private static boolean unclosedInterpolation(String name) {
    // Each ${ only needs some } after it; nesting and matching pairs are not checked.
    for (int i = name.indexOf("${"); i >= 0; i = name.indexOf("${", i + 2)) {
      if (name.indexOf('}', i) < 0) return true;
    }
    return false;
  }
}
