package net.ralsania.corej.core.expr.convert;

import java.util.Map;

import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.model.Rule;

/** Resolves binding references ({@code $name}) to the expressions the rule binds to them. */
public final class BindingInliner {

  private BindingInliner() {}

  /** The rule's bindings, name ({@code $name}, as a reference spells it) to parsed expression, in declared order. */
  public static Map<String, Expr> compiledExpressions(Rule rule) {
    return rule.getBindings();
  }

  /**
   * The expression a binding reference stands for, following a binding that is itself only a reference to
   * another; {@code ref} itself when it is not a bound reference. A cycle stops where it closes.
   */
  public static Expr boundExpression(Expr ref, Map<String, Expr> bound) {
    Expr held = ref;
    // Each hop follows one binding, so more hops than bindings means a cycle.
    for (int hops = 0; hops <= bound.size()
        && held instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF && bound.containsKey(r.name()); hops++) {
      // Only OPERATION_REF references are followed; a column reference is returned as it is.
      held = bound.get(r.name());
    }
    return held;
  }
}
