package net.ralsania.corej.core.model;

import org.jspecify.annotations.Nullable;

/** The {@code Join_Type} of a Match_Datasets entry as written; the merge layer parses the value. */
public final class JoinType {

  private JoinType() {}

  /** Whether no join type is written (null or blank), which means INNER. */
  public static boolean isAbsent(@Nullable String joinType) {
    // A whitespace-only value also counts as absent, so " " means INNER.
    return joinType == null || joinType.isBlank();
  }
}
