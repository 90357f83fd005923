package net.ralsania.corej.core.expr.eval;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.BindingValue;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.GroupReadTable;
import net.ralsania.corej.core.exec.RealRows;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * Evaluates record-level aggregates over the real rows of a repeating table
 * instead of its expanded rows, then maps the per-record results back onto
 * every row through the row's representative.
 * <p>
 * The reduction applies only when the aggregate uses no {@code domain}
 * keyword, reads nothing but columns, operation bindings and builtins, and
 * those columns are the table's own.
 */
public final class RealRowAggregates {

  /** The boolean operators that may be evaluated over real rows. */
  static final Set<String> BOOLEAN_OPERATORS = GroupReadTable.REAL_ROW_OPERATORS;

  /** The value aggregates that may be evaluated over real rows. */
  static final Set<String> VALUE_AGGREGATES =
      Set.of("max", "max_date", "min_date", "record_count", "distinct", "sequence");

  private RealRowAggregates() {}

  /** Wraps a boolean plan so it runs over the real rows when the table allows it. */
  static ExprProgram.BoolPlan bool(Expr.Call call, ExprProgram.BoolPlan inner) {
    // The check on the call's shape runs once when the plan is built; only the table and binding
    // checks repeat per run.
    @Nullable Names names = primaryNames(call);
    if (names == null) {
      return inner;
    }
    return run -> {
      // Any failed precondition falls back to the unreduced plan, so the result is the same, only
      // computed over more rows.
      @Nullable RealRows real = reducible(run, names);
      if (real == null) {
        return inner.eval(run);
      }
      // Each row takes the result of its representative real row.
      BitSet perRecord = inner.eval(RealRowAggregates.reduced(run, real));
      // Sized to the run's rows, not the real count, so rows whose representative fails stay
      // clear.
      BitSet out = new BitSet(run.rowCount());
      for (int row = 0; row < run.rowCount(); row++) {
        if (perRecord.get(real.representative(row))) {
          out.set(row);
        }
      }
      return out;
    };
  }

  /** Wraps a value plan so it runs over the real rows when the table allows it. */
  static ExprCompiler.ValuePlan value(Expr.Call call, ExprCompiler.ValuePlan inner) {
    @Nullable Names names = primaryNames(call);
    if (names == null) {
      return inner;
    }
    return run -> {
      @Nullable RealRows real = reducible(run, names);
      if (real == null) {
        return inner.eval(run);
      }
      // Each row takes the value of its representative real row.
      Vector perRecord = inner.eval(RealRowAggregates.reduced(run, real));
      // A null or constant result needs no remapping; remapping a constant would only copy it row
      // by row.
      if (perRecord == null || perRecord instanceof ConstVector) {
        // A constant applies to every row as it is.
        return perRecord;
      }
      // Row i reads the per-record value at real.representative(i), e.g. rows 0..2 sharing real
      // row 0 all read element 0.
      return ComputedVector.remapped(perRecord, run.rowCount(), real::representative);
    };
  }

  /** A run over the real rows as the table, with no merged view. */
  private static EvalRun reduced(EvalRun run, RealRows real) {
    // The merged view is dropped so the reduced run reads only the real-row table, not the
    // expanded one.
    EvaluationContext reducedCtx =
        run.ctx().toBuilder().table(real.table()).mergedView(null).build();
    return new EvalRun(reducedCtx, 0, real.count());
  }

  /**
   * The real-row reduction for this run, or null when the table does not
   * repeat, the run spans more rows than the context holds, or the names read
   * cannot be resolved to the table's own columns.
   */
  private static @Nullable RealRows reducible(EvalRun run, Names names) {
    EvaluationContext ctx = run.ctx();
    RealRows real = RealRows.ofRepeating(ctx.getTable());
    // A run wider than the context cannot map every row to a representative, so it is not reduced.
    if (real == null || run.rowCount() > ctx.rowCount()) {
      return null;
    }
    @Nullable List<String> resolved = namesAt(run, names);
    // Bindings are resolved per run because the variables that hold them come from the run's
    // context.
    return resolved != null && GroupReadTable.readsOnlyItsOwnColumns(ctx, resolved) ? real : null;
  }

  /**
   * The columns and operation bindings the call reads, or null if it uses a
   * {@code domain} keyword or reads anything else.
   */
  private static @Nullable Names primaryNames(Expr.Call call) {
    // Checked here as well as in collect, which checks only nested calls' keywords, not this
    // call's own.
    if (call.kwargs().containsKey("domain")) {
      return null;
    }
    Names out = new Names();
    return collect(call, out) ? out : null;
  }

  private static final class Names {
    final List<String> columns = new ArrayList<>();
    final List<String> bindings = new ArrayList<>();
  }

  /**
   * The columns named, with operation bindings inlined through the run's
   * variables; null if a bound expression reads anything other than columns,
   * bindings and builtins.
   */
  private static @Nullable List<String> namesAt(EvalRun run, Names names) {
    if (names.bindings.isEmpty()) {
      return names.columns;
    }
    Names resolved = new Names();
    resolved.columns.addAll(names.columns);
    Set<String> visited = new HashSet<>();
    // Work list with a visited set so bindings that refer to each other, or to themselves, end
    // instead of looping.
    ArrayDeque<String> pending = new ArrayDeque<>(names.bindings);
    while (!pending.isEmpty()) {
      String id = pending.poll();
      if (!visited.add(id)) {
        continue;
      }
      @Nullable Object raw = run.ctx().getVariables().get(id);
      // Variables that are not compiled bindings add no columns.
      if (raw instanceof BindingValue compiled) {
        Names inner = new Names();
        if (!collect(compiled.binding().expression(), inner)) {
          return null;
        }
        resolved.columns.addAll(inner.columns);
        // Nested bindings are queued so their columns are gathered too, at any depth.
        pending.addAll(inner.bindings);
      }
    }
    return resolved.columns;
  }

  /**
   * Whether {@code expr}, with its bindings resolved through {@code bindingOf},
   * reads only columns, bindings and builtins. A binding that does not resolve
   * fails the check.
   */
  public static boolean readsOnlyPrimaryColumns(
      Expr expr, Function<String, @Nullable Expr> bindingOf) {
    Names names = new Names();
    if (!collect(expr, names)) {
      return false;
    }
    Set<String> visited = new HashSet<>();
    ArrayDeque<String> pending = new ArrayDeque<>(names.bindings);
    while (!pending.isEmpty()) {
      String id = pending.poll();
      if (!visited.add(id)) {
        continue;
      }
      @Nullable Expr bound = bindingOf.apply(id);
      // Here an unresolved binding declines, since nothing proves what it reads.
      if (bound == null) {
        return false;
      }
      Names inner = new Names();
      if (!collect(bound, inner)) {
        return false;
      }
      pending.addAll(inner.bindings);
    }
    return true;
  }

  private static boolean collect(Expr e, Names out) {
    return switch (e) {
      case Expr.Ref r -> collectRef(r, out);
      case Expr.Lit lit -> collectLiteral(lit, out);
      // A `domain` keyword at any depth disqualifies the expression.
      case Expr.Call call ->
          !call.kwargs().containsKey("domain")
              && (readsDynamically(call)
                  ? collectDynamicRead(call, out)
                  : call.args().stream().allMatch(a -> collect(a, out))
                      && call.kwargs().values().stream().allMatch(a -> collect(a, out)));
      case Expr.Binary b -> collect(b.left(), out) && collect(b.right(), out);
      case Expr.And a -> a.parts().stream().allMatch(p -> collect(p, out));
      case Expr.Or o -> o.parts().stream().allMatch(p -> collect(p, out));
      case Expr.Not n -> collect(n.inner(), out);
    };
  }

  /** Whether the called function reads, per row, the columns its operands name. */
  private static boolean readsDynamically(Expr.Call call) {
    FunctionDescriptor descriptor = FunctionRegistry.descriptor(call.name());
    return descriptor != null && descriptor.perRow();
  }

  /** A plain identifier accepted as a column name. */
  private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  /**
   * Collects the columns a per-row call names by string literals; any operand
   * that is not a plain-name string literal declines.
   */
  private static boolean collectDynamicRead(Expr.Call call, Names out) {
    // Keyword operands are checked like positional ones; a call with no operands collects nothing
    // and is accepted.
    List<Expr> operands = new ArrayList<>(call.args());
    operands.addAll(call.kwargs().values());
    for (Expr operand : operands) {
      if (operand instanceof Expr.Lit lit
          && lit.kind() == Expr.LitKind.STRING
          && lit.value() instanceof String name
          && PLAIN_NAME.matcher(name).matches()) {
        out.columns.add(name);
      } else {
        return false;
      }
    }
    return true;
  }

  private static boolean collectRef(Expr.Ref r, Names out) {
    OperandKind kind = r.kind();
    if (kind == OperandKind.COLUMN) {
      out.columns.add(r.name());
      return true;
    }
    // Only operation references starting with "$" are bindings; others fall through and decline.
    if (kind == OperandKind.OPERATION_REF && r.name().startsWith("$")) {
      out.bindings.add(r.name());
      return true;
    }
    // Builtin references name no column.
    return kind == OperandKind.BUILTIN;
  }

  private static boolean collectLiteral(Expr.Lit lit, Names out) {
    // Non-list literals read nothing; list items that are expressions are checked like any other
    // operand.
    if (lit.kind() != Expr.LitKind.LIST) {
      return true;
    }
    @Nullable Object value = lit.value();
    if (value instanceof List<?> items) {
      for (Object item : items) {
        if (item instanceof Expr e && !collect(e, out)) {
          return false;
        }
      }
      return true;
    }
    return true;
  }
}
