package net.ralsania.corej.core.expr.typed;

/**
 * Whether a reference carries a cursor, independent of its {@link Granularity}.
 */
public enum Cursor {
  ABSENT,
  PRESENT;

  /** Either operand present makes the join present. */
  public Cursor join(Cursor other) {
    // PRESENT absorbs, so folding many operands gives PRESENT if any one has a cursor.
    return (this == PRESENT || other == PRESENT) ? PRESENT : ABSENT;
  }
}
