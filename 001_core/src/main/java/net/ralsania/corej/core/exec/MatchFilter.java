package net.ralsania.corej.core.exec;

import java.util.BitSet;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.MergeException;

import org.jspecify.annotations.Nullable;

/** The partner records a Match_Datasets entry's {@code Filter} keeps, evaluated over the partner's own rows. */
public final class MatchFilter {

    private MatchFilter() {
    }

    /**
     * The partner rows the entry's filter holds on, null when the entry has none. The library is the metadata the
     * filter may read; the evaluation context takes no metadata yet, so a filter reads the partner's data only.
     */
    public static @Nullable BitSet mask(MatchDataset aEntry, IDataTable aPartner, @Nullable String aRuleId,
            DatasetResolver aResolver, @Nullable MetadataProvider aLibrary) {
        Expr filter = aEntry.filterExpr();
        // An absent filter answers null rather than a full mask, so a caller can tell "no filter"
        // apart from a filter that holds everywhere.
        if (filter == null) {
            return null;
        }
        // The prefix is the partner's own, so the filter's column names resolve against the
        // partner's rows and not against the dataset being checked.
        String prefix = DatasetIdentity.domainPrefix(aPartner);
        EvaluationContext ctx = EvaluationContext.builder().table(aPartner).domainPrefix(prefix).domainName(prefix)
                .datasetResolver(aResolver).build();
        try {
            return ExprCompiler.evaluateCondition(filter, ctx);
        } catch (RuntimeException e) {
            throw new MergeException((aRuleId == null ? "" : "[" + aRuleId + "] ") + "the Filter of the Match_Datasets"
                    + " entry " + aEntry.getName() + " cannot be evaluated over " + aPartner.getMetaData().getName()
                    + ": " + e.getMessage());
        }
    }
}
