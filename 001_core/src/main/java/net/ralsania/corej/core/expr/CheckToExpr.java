package net.ralsania.corej.core.expr;

import java.util.List;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.model.CheckCondition;
import net.ralsania.corej.core.model.CheckConditionAll;
import net.ralsania.corej.core.model.CheckConditionAny;
import net.ralsania.corej.core.model.CheckConditionExpression;
import net.ralsania.corej.core.model.CheckConditionNot;

import org.jspecify.annotations.Nullable;

/** Turns a Check condition into one expression: {@code all} → and, {@code any} → or, {@code not} → not. */
public final class CheckToExpr {

  private CheckToExpr() {}

  /** The expression of {@code condition}, or {@code null} for a level that holds no condition. */
  public static @Nullable Expr toExpr(@Nullable CheckCondition condition) {
    // There is no default, so the switch compiles only while it names every kind of condition.
    return switch (condition) {
      case null -> null;
      case CheckConditionExpression e -> e.expr();
      case CheckConditionAll all -> junction(all.getConditions(), true);
      case CheckConditionAny any -> junction(any.getConditions(), false);
      case CheckConditionNot not -> new Expr.Not(toExpr(not.getCondition()));
    };
  }

  private static Expr junction(List<CheckCondition> conditions, boolean all) {
    // A one-member composite is its member, so it prints and compares like the bare condition.
    if (conditions.size() == 1) return toExpr(conditions.getFirst());
    // An empty list gives an And or Or with no parts.
    List<Expr> parts = conditions.stream().map(CheckToExpr::toExpr).toList();
    return all ? new Expr.And(parts) : new Expr.Or(parts);
  }
}
