package net.ralsania.corej.core.expr;

import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * The renamed and retired expression spellings and their replacement advice: a retired spelling is answered with
 * a refusal naming the replacement.
 */
public final class RetiredSpellings {

  private static final String SAME = " (same meaning)";

  private static final String NO_REPLACEMENT = "there is no same-meaning replacement — ";

  private static final String NUMERIC = " — on a numeric x it read the number's text, while =~ refuses a numeric column";

  /**
   * The advice strings below are shared by parameterRefusal and parameterLines, so a wording
   * change shows in both.
   */
  private static final String CONTAINS_ALL_KEYS =
      "keys= on contains_all is retired — write the values as the required operand or required=[…] (same meaning)";

  private static final String SHARES_KEYS =
      "keys= on shares_elements_with is retired — write the values as its value list: shares_elements_with(x, [\"A\", …]) (same meaning)";

  private static final String INCONSISTENT_POSITIONAL_KEY =
      "the positional key of is_inconsistent_across_dataset is retired — write is_inconsistent_across_dataset(N, keys=[K]) (same meaning)";

  private static final String UNIQUE_RELATIONSHIP_POSITIONAL_VALUE =
      "the positional value of is_unique_relationship is retired — write is_unique_relationship(X, keys=[Y]) (same meaning)";

  private static final String MIN_COUNT =
      "min_count= on present_on_multiple_rows_within is retired with no replacement — the function fires on more than one occurrence; remove the argument";

  /** The retired function names and the replacement advice for each. */
  private static final Map<String, String> FUNCTIONS = Map.ofEntries(
      renamed("var_is_null", "var_is_empty"),
      renamed("lowcase", "lower"),
      renamed("upcase", "upper"),
      renamed("length", "len"),
      renamed("size", "count"),
      renamed("is_incomplete_date", "is_partial_date"),
      Map.entry("is_unique_value", "write is_unique_set([X])" + SAME),
      useNot("not_contains_all", "contains_all"),
      useNot("shares_no_elements_with", "shares_elements_with"),
      useNot("is_not_ordered_subset_of", "is_ordered_subset_of"),
      Map.entry("is_not_unique_relationship", "write not is_unique_relationship(X, keys=[Y])" + SAME),
      useNot("is_not_unique_set", "is_unique_set"),
      Map.entry("is_not_unique_value", "write not is_unique_set([X])" + SAME),
      useNot("ds_not_exists", "ds_exists"),
      Map.entry("var_not_exists",
          "write not var_exists(…) (same meaning for a name written in place) — over a computed or ${…} name it"
              + " left a row whose name is missing unset, while not var_exists(…) fires on it; guard the name"
              + " (not empty(X) and …) for that reading"),
      useNot("does_not_contain", "contains"),
      useNot("non_empty", "empty"),
      useNot("present", "empty"),
      useNot("is_present", "empty"),
      useNotOverAList("is_not_integer", "is_integer"),
      useNotOverAList("is_not_complete_date_part", "is_complete_date_part"),
      Map.entry("is_not_prefix_of",
          "there is no same-meaning replacement — it answered false on a missing list both ways,"
              + " while not is_prefix_of(a, b) fires on one; write the missing case explicitly"),
      lengthComparison("has_equal_length", "=="),
      lengthComparison("has_not_equal_length", "!="),
      Map.entry("imatches",
          "write x =~ /(?i)re/ (same meaning for a character x)" + NUMERIC),
      affixMatch("prefix_matches", "prefix"),
      affixMatch("suffix_matches", "suffix"),
      Map.entry("has_different_values", "write not has_same_values(…)"),
      Map.entry("invalid_date",
          "write not is_valid_date(x) (same meaning; a missing value is not a valid date)"
              + "; over a list, not all(is_valid_date(L))"),
      Map.entry("invalid_duration",
          "write not is_valid_duration(x, negative=B)" + SAME + " — invalid_duration defaulted to"
              + " negative=true, is_valid_duration defaults to negative=false; write negative= explicitly"
              + "; over a list, not all(is_valid_duration(L, negative=B))"));

  private RetiredSpellings() {}

  /** A plain rename with the same arguments ({@code upcase} → {@code upper}). */
  private static Map.Entry<String, String> renamed(String old, String replacement) {
    // For example renamed("lowcase", "lower") gives "renamed to lower (same semantics) — write
    // lower(…)".
    return Map.entry(old, "renamed to " + replacement + " (same semantics) — write " + replacement + "(…)");
  }

  /** A retired negative function whose replacement is {@code not} of its positive. */
  private static Map.Entry<String, String> useNot(String retired, String positive) {
    return Map.entry(retired, "write not " + positive + "(…)" + SAME);
  }

  /** As {@link #useNot}, with the advice for a list operand: {@code not all(positive(L))}. */
  private static Map.Entry<String, String> useNotOverAList(String retired, String positive) {
    return Map.entry(retired, "write not " + positive + "(x)" + SAME + "; over a list, not all(" + positive + "(L))");
  }

  /** A retired length comparison, which has no same-meaning replacement. */
  private static Map.Entry<String, String> lengthComparison(String retired, String operator) {
    return Map.entry(retired,
        "there is no same-meaning replacement — it read a missing value, and a missing,"
            + " non-numeric or non-integral length, as 0, while len(x) " + operator + " n compares the numbers"
            + " themselves; write len(x) " + operator + " n and those cases explicitly");
  }

  /** A retired affix match, replaced by a regex match over the affix. */
  private static Map.Entry<String, String> affixMatch(String retired, String position) {
    return Map.entry(retired,
        "write " + position + "(x, n) =~ /^(?:re)$/"
            + SAME + "; without n, x =~ /^(?:re)$/ (the same for a character x)" + NUMERIC);
  }

  /** The retired function names mapped to their replacement advice, as an unmodifiable copy. */
  public static Map<String, String> functions() {
    // The copy keeps callers from reaching the static map; Map.ofEntries is already immutable, so
    // the copy only fixes the returned type.
    return Map.copyOf(FUNCTIONS);
  }

  /** The rendered refusal for a retired function name, or {@code null} when the name is not retired. */
  public static @Nullable String functionRefusal(String name) {
    // A retired name is looked up exactly as written; a name that differs only in case is not
    // retired and gets null.
    String hint = FUNCTIONS.get(name);
    return hint == null ? null : "retired function '" + name + "': " + hint;
  }

  /** The parameter spellings as {@code <function> <retired-parameter> -> <advice>} lines, for callers stating the whole data. */
  public static List<String> parameterLines() {
    // These lines must stay in step with the switch in parameterRefusal, since both restate the
    // same five rules.
    return List.of(
        "contains_all keys= -> " + CONTAINS_ALL_KEYS,
        "is_inconsistent_across_dataset positional key -> "
            + INCONSISTENT_POSITIONAL_KEY,
        "is_unique_relationship positional value -> "
            + UNIQUE_RELATIONSHIP_POSITIONAL_VALUE,
        "present_on_multiple_rows_within min_count= -> " + MIN_COUNT,
        "shares_elements_with keys= -> " + SHARES_KEYS);
  }

  /** The refusal for a call that uses a retired parameter spelling, or {@code null} when it uses none. */
  public static @Nullable String parameterRefusal(Expr.Call call) {
    // A call on any other function name, or one that uses none of the listed spellings, gets null.
    return switch (call.name()) {
      case "contains_all" -> call.kwargs().containsKey("keys") ? CONTAINS_ALL_KEYS : null;
      case "shares_elements_with" -> call.kwargs().containsKey("keys") ? SHARES_KEYS : null;
      // More than one positional argument means the key was written positionally; a key= keyword
      // is the same retired spelling under a name.
      case "is_inconsistent_across_dataset" ->
          call.args().size() > 1 || call.kwargs().containsKey("key") ? INCONSISTENT_POSITIONAL_KEY : null;
      // As above: a second positional argument, or a value= keyword, is the retired value
      // spelling.
      case "is_unique_relationship" ->
          call.args().size() > 1 || call.kwargs().containsKey("value") ? UNIQUE_RELATIONSHIP_POSITIONAL_VALUE : null;
      case "present_on_multiple_rows_within" -> call.kwargs().containsKey("min_count") ? MIN_COUNT : null;
      default -> null;
    };
  }
}
