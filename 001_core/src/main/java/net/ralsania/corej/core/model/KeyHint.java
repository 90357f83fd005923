package net.ralsania.corej.core.model;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/** The did-you-mean suggestion for an unknown JSON key: the nearest allowed key the node does not already carry. */
public final class KeyHint {

  private KeyHint() {}

  /**
   * The candidate nearest to {@code key} — equal ignoring case, else within a few edits — that is neither in
   * {@code present} (the node already has it) nor in {@code excluded}; {@code null} when none is near. Ties go to
   * the alphabetically first candidate, so the hint does not depend on set order.
   */
  public static @Nullable String nearest(String key, Set<String> candidates, Set<String> present, Set<String> excluded) {
    String best = null;
    // A candidate must be strictly below this, so at most max(2, len/3) edits pass. A 6-letter key
    // allows 2 edits and a 12-letter key 4.
    int bestDistance = Math.max(2, key.length() / 3) + 1;
    // The TreeSet iterates alphabetically, and only a strictly smaller distance replaces best, so
    // the first of equal candidates wins.
    for (String candidate : new TreeSet<>(candidates)) {
      // An exact match is no hint.
      if (candidate.equals(key) || present.contains(candidate) || excluded.contains(candidate)) continue;
      // A case-only difference counts as 0 edits, so it beats any misspelling.
      int d = candidate.equalsIgnoreCase(key) ? 0
          : distance(key.toLowerCase(Locale.ROOT), candidate.toLowerCase(Locale.ROOT));
      if (d < bestDistance) {
        best = candidate;
        bestDistance = d;
      }
    }
    return best;
  }

  /** {@code " — did you mean 'X'?"} for the {@link #nearest} candidate, or {@code ""} when there is none. */
  public static String clause(String key, Set<String> candidates, Set<String> present, Set<String> excluded) {
    String hint = nearest(key, candidates, present, excluded);
    return hint == null ? "" : " — did you mean '" + hint + "'?";
  }

  /** The Levenshtein distance of two strings. */
  private static int distance(String a, String b) {
    // Two rolling rows of length b+1 keep memory linear in b. After the last swap, prev holds the
    // final row.
    int[] prev = new int[b.length() + 1];
    int[] cur = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) prev[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      cur[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        int substitute = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
        cur[j] = Math.min(substitute, Math.min(prev[j], cur[j - 1]) + 1);
      }
      int[] swap = prev;
      prev = cur;
      cur = swap;
    }
    return prev[b.length()];
  }
}
