package net.ralsania.corej.core.expr.eval;

import java.util.Set;

import net.ralsania.corej.core.exec.DatasetResolver;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * Three-valued folding of the leaves a dataset decides as a whole: presence tests ({@code var_exists},
 * {@code ds_exists}), whole-column verdicts, and leaves whose every column is absent from the dataset.
 */
public final class BroadcastFold {

    /** A leaf's verdict for every row, or UNKNOWN when the rows decide it. */
    public enum Verdict {
        TRUE, FALSE, UNKNOWN
    }

    /** How a named column binds in the dataset: a column of its rows, or absent from it. */
    public enum BindColumnLevel {
        ROW, DATASET_ABSENT
    }

    /**
     * How the columns a leaf reads decide it: no absent column among them, a present column or a cursor among
     * them, or absent columns only, so that it has one verdict for every row.
     */
    public enum AbsentLeafLevel {
        NONE, ROW, DATASET_WITH_ABSENT
    }

    private static final Set<String> EXISTS_CALLS = Set.of("var_exists", "ds_exists");

    private BroadcastFold() {
    }

    /** Whether the column, {@code --} resolved against the context's prefix, is a column of the context's table. */
    public static BindColumnLevel bindColumnLevel(String aColumn, EvaluationContext aCtx) {
        // Read as a plain column reference so that a -- prefix is resolved against the context.
        String name = Operands.columnName(new Expr.Ref(aColumn, OperandKind.COLUMN), aCtx);
        return Operands.columnIndex(aCtx.getTable(), name) >= 0 ? BindColumnLevel.ROW : BindColumnLevel.DATASET_ABSENT;
    }

    /** A presence test: does the dataset have the column, does the study have the dataset. */
    public static boolean isExistsCall(Expr.Call aCall) {
        // Only the one-operand form is a presence test; any other operand count is left to row
        // evaluation.
        return EXISTS_CALLS.contains(aCall.name()) && aCall.args().size() == 1;
    }

    /** A registered predicate that reads only the names its operands give, so it has one verdict for every row. */
    public static boolean isBroadcastColumnPredicate(Expr.Call aCall) {
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        // A predicate with no operands is not folded here.
        if (d == null || d.kind() != FunctionDescriptor.Kind.PREDICATE || aCall.args().isEmpty()) {
            return false;
        }
        for (int i = 0; i < aCall.args().size(); i++) {
            // One operand that is read as a value rather than as a name makes the verdict depend
            // on the rows.
            if (!NameSlots.isNameSlot(aCall, i)) {
                return false;
            }
        }
        return true;
    }

    /** A registered predicate answering one verdict over a whole column, such as {@code var_is_empty}. */
    public static boolean isWholeColumnVerdictCall(Expr.Call aCall) {
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        return d != null && d.kind() == FunctionDescriptor.Kind.PREDICATE && d.aggregate();
    }

    /**
     * The verdict a presence test (with {@code aPresenceTests}) or a whole-column verdict call (with
     * {@code aWholeColumnVerdicts}) has in the context; UNKNOWN for any other call or a name that is computed.
     */
    public static Verdict fold(Expr.Call aCall, EvaluationContext aCtx, boolean aWholeColumnVerdicts,
            boolean aPresenceTests) {
        if (aPresenceTests && isExistsCall(aCall)) {
            // isExistsCall ensures there is exactly one operand.
            String name = staticName(aCall.args().getFirst());
            if (name == null) {
                return Verdict.UNKNOWN;
            }
            if ("ds_exists".equals(aCall.name())) {
                DatasetResolver datasets = aCtx.getDatasetResolver();
                // Without a dataset resolver the dataset's presence cannot be known here.
                return datasets == null ? Verdict.UNKNOWN : verdict(datasets.resolve(name) != null);
            }
            // var_exists holds when the column is in the context's table.
            return verdict(bindColumnLevel(name, aCtx) == BindColumnLevel.ROW);
        }
        // A whole-column verdict is folded only when the native evaluator supports the call; else
        // the rows decide it.
        if (aWholeColumnVerdicts && isWholeColumnVerdictCall(aCall) && NativeExprEvaluator.isSupported(aCall)) {
            return verdict(NativeExprEvaluator.evaluateBroadcast(aCall, aCtx));
        }
        return Verdict.UNKNOWN;
    }

    /**
     * Whether the leaf's value columns are all absent from the context's table (one verdict for every row), some
     * present or read through a cursor, or none absent.
     */
    public static AbsentLeafLevel absentColumnLeafLevel(Expr aLeaf, EvaluationContext aCtx) {
        // A cursor read varies by row even when every named column is absent, so it is checked
        // first.
        if (readsCursor(aLeaf)) {
            return AbsentLeafLevel.ROW;
        }
        // A leaf that reads no column names gives NONE.
        boolean absent = false;
        for (String name : FoldCapability.readColumnNames(aLeaf)) {
            // A name matching many columns, or a computed one, is not a column the dataset lacks.
            if (name.indexOf('*') >= 0 || name.contains("${")
                    || bindColumnLevel(name, aCtx) == BindColumnLevel.ROW) {
                // One present column is enough for the rows to decide the leaf.
                return AbsentLeafLevel.ROW;
            }
            absent = true;
        }
        return absent ? AbsentLeafLevel.DATASET_WITH_ABSENT : AbsentLeafLevel.NONE;
    }

    /** Whether the leaf reads a matched flag, a binding or the variable cursor, whose values vary by row. */
    private static boolean readsCursor(Expr aExpr) {
        if (aExpr instanceof Expr.Ref r) {
            return r.kind() == OperandKind.MATCHED_FLAG || r.kind() == OperandKind.OPERATION_REF;
        }
        // value() and varname() with no operands read the variable under the cursor.
        boolean cursor = aExpr instanceof Expr.Call c && c.args().isEmpty()
                && ("value".equals(c.name()) || "varname".equals(c.name()));
        // The search goes down through every operand of the leaf.
        return cursor || DomainScan.operands(aExpr).stream().anyMatch(BroadcastFold::readsCursor);
    }

    /** The name a presence test names as written: a reference's name or a string literal. */
    private static @Nullable String staticName(Expr aOperand) {
        String name = switch (aOperand) {
            case Expr.Ref r -> r.name();
            // A STRING literal holds a String.
            case Expr.Lit l when l.kind() == Expr.LitKind.STRING -> (String) l.value();
            default -> null;
        };
        // A computed name or a pattern gives null, so the presence test stays UNKNOWN.
        return name == null || name.contains("${") || name.indexOf('*') >= 0 ? null : name;
    }

    private static Verdict verdict(boolean aHolds) {
        return aHolds ? Verdict.TRUE : Verdict.FALSE;
    }
}
