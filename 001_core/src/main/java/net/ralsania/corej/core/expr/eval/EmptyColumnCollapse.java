package net.ralsania.corej.core.expr.eval;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ExprType;

import org.jspecify.annotations.Nullable;

/**
 * The empty-family leaves of a check ({@code empty(X)}, {@code is_missing(X)}, either negated) whose column, left
 * blank on every row, still decides the check: they let a column's empty findings collapse into one.
 */
public final class EmptyColumnCollapse {

    /**
     * Names are matched exactly, in their letter case.
     */
    private static final Set<String> EMPTY_FAMILY = Set.of("empty", "is_missing");

    private EmptyColumnCollapse() {
    }

    /** The columns of the live empty-family leaves found, in leaf order. */
    public static final class LiveLeaves {
        /**
         * Insertion-ordered and deduplicated: a column found by two leaves appears once, at the
         * place of its first leaf.
         */
        final Set<String> columns = new LinkedHashSet<>();
    }

    /**
     * Collects the columns of the live empty-family leaves under {@code aRoot}. A conjunction with a part that folds
     * FALSE, or a disjunction with a part that folds TRUE ({@code aBranchFold}), decides itself without its other
     * leaves, which are then not live. A leaf whose column {@code aKeep} names, or whose column verdict
     * ({@code aColumn}, given the polarity the leaf is read under and the column) is FALSE, is not live either.
     *
     * @param aNegated whether the root is read under an odd number of negations
     */
    public static void collectLive(Expr aRoot, boolean aNegated, Set<String> aKeep,
            BiFunction<Boolean, String, BroadcastFold.Verdict> aColumn,
            Function<Expr, BroadcastFold.Verdict> aBranchFold, LiveLeaves aAcc) {
        switch (aRoot) {
            // A negation only flips the polarity handed to aColumn; the leaves under it stay
            // candidates.
            case Expr.Not n -> collectLive(n.inner(), !aNegated, aKeep, aColumn, aBranchFold, aAcc);
            case Expr.And a -> parts(a.parts(), BroadcastFold.Verdict.FALSE, aNegated, aKeep, aColumn, aBranchFold,
                    aAcc);
            case Expr.Or o -> parts(o.parts(), BroadcastFold.Verdict.TRUE, aNegated, aKeep, aColumn, aBranchFold,
                    aAcc);
            case Expr.Call c -> {
                String column = plainColumnLeaf(c);
                // The keep set is matched in any letter case. Any verdict other than FALSE,
                // including TRUE, keeps the leaf live.
                if (column != null && !FoldCapability.containsIgnoreCase(aKeep, column)
                        && aColumn.apply(aNegated, column) != BroadcastFold.Verdict.FALSE) {
                    aAcc.columns.add(column);
                }
            }
            default -> {
            }
        }
    }

    private static void parts(List<Expr> aParts, BroadcastFold.Verdict aDeciding, boolean aNegated, Set<String> aKeep,
            BiFunction<Boolean, String, BroadcastFold.Verdict> aColumn,
            Function<Expr, BroadcastFold.Verdict> aBranchFold, LiveLeaves aAcc) {
        for (Expr part : aParts) {
            // When any part decides, no part's leaves are collected, not even those before the
            // deciding part.
            if (aBranchFold.apply(part) == aDeciding) {
                return; // the junction is decided whatever its other parts read
            }
        }
        for (Expr part : aParts) {
            collectLive(part, aNegated, aKeep, aColumn, aBranchFold, aAcc);
        }
    }

    /** Whether the call reads a dataset other than the one under check: {@code domain=}, a dataset operand, read_value. */
    public static boolean readsAnotherTable(Expr.Call aCall) {
        if (aCall.kwargs().containsKey("domain") || "read_value".equals(aCall.name())) {
            return true;
        }
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        List<Parameter> params = d == null ? List.of() : d.parameters();
        for (int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            // A dataset parameter counts as given when its position falls within the positional
            // arguments, or when it is written as a keyword. An unregistered function has no
            // parameters here, so only domain= or read_value makes it read another table.
            if (p.type() == ExprType.Primitive.DATASET_REFERENCE
                    && (i < aCall.args().size() || aCall.kwargs().containsKey(p.name()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The column of an empty-family leaf over a plain column reference ({@code X} or {@code --X}, as written);
     * null for any other call.
     */
    public static @Nullable String plainColumnLeaf(Expr.Call aCall) {
        if (!EMPTY_FAMILY.contains(aCall.name()) || aCall.args().size() != 1 || !aCall.kwargs().isEmpty()
                || !(aCall.args().getFirst() instanceof Expr.Ref ref)) {
            return null;
        }
        // && binds tighter than ||. A COLUMN reference is plain as written. A wildcard reference
        // is plain only when it starts with "--" and contains neither '*' nor "${".
        boolean plain = ref.kind() == OperandKind.COLUMN || ref.kind() == OperandKind.WILDCARD_COLUMN
                && ref.name().startsWith("--") && ref.name().indexOf('*') < 0 && !ref.name().contains("${");
        return plain ? ref.name() : null;
    }
}
