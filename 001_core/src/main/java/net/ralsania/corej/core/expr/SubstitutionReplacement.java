package net.ralsania.corej.core.expr;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** Validates a substitution's replacement text against its pattern. */
public final class SubstitutionReplacement {

  private SubstitutionReplacement() {
  }

  /**
   * The reason the {@code replacement} does not fit the {@code pattern}, or {@code null} when it fits: a
   * {@code ${name}} must close and name a group the pattern defines, a {@code $} must start a group reference
   * (write {@code \$} for a literal dollar), and a {@code $} followed by a digit must not exceed the pattern's
   * group count. Backslash escapes are stepped over.
   */
  public static @Nullable String problem(Pattern pattern, String replacement) {
    // Matching an empty input is only a way to read the group count; the count does not depend on
    // the input.
    int groups = pattern.matcher("").groupCount();
    int i = 0;
    int n = replacement.length();
    while (i < n) {
      char c = replacement.charAt(i);
      if (c == '\\') {
        if (i + 1 >= n) {
          return "the replacement ends with a dangling backslash";
        }
        // Two characters are consumed, so an escaped '$' or '\' is never checked as a reference.
        i += 2;
        continue;
      }
      if (c != '$') {
        i++;
        continue;
      }
      if (i + 1 >= n) {
        return "the replacement has a bare '$' (write \\$ for a literal dollar)";
      }
      char next = replacement.charAt(i + 1);
      if (next == '{') {
        // The name runs to the first '}', so a name can never hold a '}'.
        int close = replacement.indexOf('}', i + 2);
        if (close < 0) {
          return "the replacement's '${' is not closed";
        }
        String name = replacement.substring(i + 2, close);
        if (!pattern.namedGroups().containsKey(name)) {
          return "the replacement refers to ${" + name + "} but the pattern defines no group of that name";
        }
        i = close + 1;
        continue;
      }
      if (next < '0' || next > '9') {
        return "the replacement has a '$' that starts no group reference (write \\$ for a literal dollar)";
      }
      // Only the single digit after '$' is checked; a following digit is read as literal text.
      int number = next - '0';
      // Group 0, the whole match, always exists, so "$0" never fails this check.
      if (number > groups) {
        return "the replacement refers to $" + number + " but the pattern defines "
            + groups + " group" + (groups == 1 ? "" : "s");
      }
      i += 2;
    }
    return null;
  }
}
