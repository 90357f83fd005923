package net.ralsania.corej.core.exec;

import java.util.BitSet;
import java.util.Objects;

import net.ralsania.corej.core.expr.CheckToExpr;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.model.LevelCheck;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.datatable.IDataTable;

/** Runs a rule's check on one dataset with its Match_Datasets and SUPP qualifiers merged. */
public final class MergedCheck {

    /** The table the check ran on (the dataset, or its merged rows) and the rows where it holds. */
    public record Result(IDataTable table, BitSet rows) {
    }

    private MergedCheck() {
    }

    /**
     * The rows of the dataset's merged view where the rule's most severe check holds. A merge the data or the rule
     * cannot support throws a {@link net.ralsania.datatable.merge.MergeException} naming why.
     */
    public static Result run(Rule aRule, IDataTable aDataset, DatasetResolver aResolver) {
        // The first entry of effectiveCheckLevels is taken as the most severe check, so that map's
        // iteration order decides which check runs. An empty map throws NoSuchElementException.
        LevelCheck check = aRule.effectiveCheckLevels().values().iterator().next();
        String prefix = DatasetIdentity.domainPrefix(aDataset);
        MergedEvaluation.Built built = MergedEvaluation.build(aRule, aDataset, aDataset, aResolver, null,
                aRule.getId(), prefix);
        // A null build means no merge applies, and the check runs on the dataset itself.
        IDataTable table = built == null ? aDataset : built.table();
        EvaluationContext ctx = EvaluationContext.builder().table(table).mergedView(built).domainPrefix(prefix)
                .domainName(prefix).datasetResolver(aResolver).build();
        // The condition must translate to an expression; a null translation fails with the message
        // given here.
        return new Result(table, ExprCompiler.evaluateCondition(
                Objects.requireNonNull(CheckToExpr.toExpr(check.condition()), "the rule has a check"), ctx));
    }
}
