package net.ralsania.corej.core.model;

import java.util.List;
import java.util.Objects;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.Domain;

import org.jspecify.annotations.Nullable;

/**
 * A named binding in compiled form: its parsed {@link Expr}, the names it depends on, and an optional
 * {@link Domain}.
 *
 * <ul>
 *   <li>{@code name} — the binding name.
 *   <li>{@code expression} — the expression AST.
 *   <li>{@code predecessors} — the binding names this expression depends on; copied immutably.
 *   <li>{@code domain} — the binding's scope, or {@code null} for a plain binding.
 * </ul>
 */
public record CompiledBinding(
    String name, Expr expression, List<String> predecessors, @Nullable Domain domain) {

  public CompiledBinding {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(expression, "expression");
    // The defensive copy makes the record immutable; List.copyOf throws on a null list or null
    // element.
    predecessors = List.copyOf(predecessors);
  }

  /** A copy with a fresh {@code expression}, every other slot kept. */
  public CompiledBinding withExpression(Expr newExpression) {
    // The copy constructor re-runs validation, so a null newExpression throws.
    return new CompiledBinding(name, newExpression, predecessors, domain);
  }

  /** A copy with a fresh {@code domain}, every other slot kept. */
  public CompiledBinding withDomain(Domain newDomain) {
    // A null newDomain is accepted and makes the copy a plain binding.
    return new CompiledBinding(name, expression, predecessors, newDomain);
  }

  /**
   * Whether this binding needs its own cursor: true for a plain ({@code null}-domain) binding or a
   * domain that is not a broadcast.
   */
  public boolean needsCursor() {
    // Only a non-null broadcast domain shares a cursor; everything else needs its own.
    return domain == null || !domain.isBroadcast();
  }
}
