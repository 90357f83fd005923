package net.ralsania.corej.core.exec;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.Domain;
import net.ralsania.corej.core.gen.DefineXMLProvider;
import net.ralsania.corej.core.metadata.dictionary.InstalledDictionaries;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;

import org.jspecify.annotations.Nullable;

/**
 * What a rule is evaluated against on one dataset: the table (the dataset, or its merged view), the rule's
 * bindings, the dataset's names, the run's memo of dataset-level results, and what the type expectations tell
 * about absent columns.
 */
@Getter
@Builder(toBuilder = true)
public final class EvaluationContext {

    /**
     * toBuilder copies every field, so a derived context shares this one's aggregate memo and its
     * identity set of numeric sites unless they are set anew. That identity set tells apart
     * distinct call nodes that print alike.
     */
    private final IDataTable table;

    /** The bindings by {@code $name}: {@link BindingValue}s, vectors or plain values. */
    @Builder.Default
    private final Map<String, Object> variables = Map.of();

    /** The memo of dataset-level results, shared by the rules of one dataset. */
    @Builder.Default
    private final ExpressionResultCache aggregateMemo = new ExpressionResultCache();

    /** The two-letter prefix {@code --} stands for, e.g. {@code AE}. */
    private final @Nullable String domainPrefix;

    /** The prefix of the dataset's variable names, for wildcard names. */
    private final @Nullable String variableWildcardPrefix;

    /** The domain of the dataset, e.g. {@code AE} for AE or for a split SUPPAE. */
    private final @Nullable String domainName;

    /** The standard and version the run validates against, for the {@code $standard} builtins. */
    private final @Nullable String standard;
    /**
     * Read together with standard by the $standard builtins; either can be null independently.
     */
    private final @Nullable String standardVersion;

    /** Where the rule's check is evaluated. */
    private final @Nullable Domain evaluationDomain;

    /** Columns whose absence reads as a missing number rather than the character default. */
    @Builder.Default
    private final Set<String> numericExpectedColumns = Set.of();

    /** Call sites reading a cursor column in a numeric position; compared by identity. */
    @Builder.Default
    private final Set<Expr.Call> numericExpectedDynamicSites = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The study's other datasets, null when the rule sees only its own. */
    private final @Nullable DatasetResolver datasetResolver;

    /** The variable under the cursor when the rule is evaluated once per variable of the dataset. */
    private final @Nullable String cursorVariable;

    /** The run's metadata (the standard's library with the study's Define-XML), null when the run has none. */
    private final @Nullable MetadataProvider metadataProvider;

    /** The study's Define-XML, null when the study has none. */
    private final @Nullable DefineXMLProvider defineProvider;

    /** The run's coding dictionaries, null when the run reads none. */
    private final @Nullable InstalledDictionaries dictionaries;
    /** The merged view of the rule's Match_Datasets and SUPP qualifiers, null when the rule merges nothing. */
    private final MergedEvaluation.@Nullable Built mergedView;

    /** The run's indexes over the study's datasets, null to build them at each evaluation. */
    private final JoinCache.@Nullable SharedIndexCache sharedIndexCache;

    /** The joined datasets by qualifier, in any letter case; empty when the rule joins none. */
    public Map<String, JoinLookup> joins() {
        // Joins exist only through the merged view. Without one this is the empty map, never null.
        return mergedView == null ? Map.of() : mergedView.lookups();
    }

    /** The column of a SUPP qualifier of the merged view, null when the name is no qualifier of it. */
    public @Nullable IDataTableColumn suppQualifier(String aName) {
        return mergedView == null ? null : mergedView.suppColumn(aName);
    }

    /** The number of rows of the table. */
    public int rowCount() {
        // toIntExact throws above Integer.MAX_VALUE rows, since evaluation indexes rows by int.
        return Math.toIntExact(table.getRowCount());
    }

    /** The dataset's name: the table's own name, else its domain. */
    public @Nullable String datasetName() {
        String name = table.getMetaData().getName();
        // Null only when both the table's name and the domain are null.
        return name != null ? name : domainName;
    }
}
