package net.ralsania.corej.core.expr.typed;

import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * Maps a column ref to its lattice {@link Level}.
 */
@FunctionalInterface
public interface ColumnLevelResolver {

  /** Resolves no column. */
  ColumnLevelResolver STAGE_A = ref -> null;

  /** The {@link Level} of {@code ref}, or null if it does not resolve. */
  @Nullable Level resolve(Expr.Ref ref);
}
