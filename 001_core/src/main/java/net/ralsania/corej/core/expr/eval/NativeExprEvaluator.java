package net.ralsania.corej.core.expr.eval;

import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.JoinedRowFold;
import net.ralsania.corej.core.expr.ast.Expr;

/**
 * Evaluates a leaf once for a whole dataset, with the compiler's own plans, where its verdict is the same on every
 * row: its columns are absent from the dataset, or it answers for the whole column.
 */
public final class NativeExprEvaluator {

    private NativeExprEvaluator() {
    }

    /**
     * Whether the leaf can be evaluated without a row cursor, bindings, the joined rows, another dataset or a
     * metadata provider: registered data functions over columns, literals and the run's builtins.
     */
    public static boolean isSupported(Expr aExpr) {
        return switch (aExpr) {
            case Expr.Ref r -> switch (r.kind()) {
                case COLUMN, DOTTED_REF, BUILTIN -> true;
                // A wildcard name that still holds '*' or an unexpanded ${...} names no single
                // column, so it is not evaluated once.
                case WILDCARD_COLUMN -> r.name().indexOf('*') < 0 && !r.name().contains("${");
                case OPERATION_REF, MATCHED_FLAG -> false;
            };
            case Expr.Call c -> {
                FunctionDescriptor d = FunctionRegistry.descriptor(c.name());
                yield d != null && d.provider() == null && !d.perVariableMap()
                        && !JoinedRowFold.isQuantifier(c.name()) && !EmptyColumnCollapse.readsAnotherTable(c)
                        && operandsSupported(c);
            }
            // Other nodes, such as operators and literals, are supported exactly when all their
            // operands are.
            default -> operandsSupported(aExpr);
        };
    }

    private static boolean operandsSupported(Expr aExpr) {
        return DomainScan.operands(aExpr).stream().allMatch(NativeExprEvaluator::isSupported);
    }

    /**
     * The verdict of a supported leaf whose verdict is the same on every row, evaluated once: over the first row,
     * which an absent column reads as its missing constant even when the table has no rows.
     */
    public static boolean evaluateBroadcast(Expr aLeaf, EvaluationContext aCtx) {
        // A run at offset 0 with one row, so bit 0 is the verdict. This is only right for a leaf
        // whose verdict is the same on every row; isSupported alone does not ensure that.
        return ExprCompiler.bool(aLeaf).eval(new EvalRun(aCtx, 0, 1)).get(0);
    }
}
