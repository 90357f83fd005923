package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.corej.core.expr.CheckToExpr;
import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.OperandClassifier;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ColumnTypeMismatchException;
import net.ralsania.corej.core.expr.eval.ColumnVector;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.Domain;
import net.ralsania.corej.core.expr.eval.DomainScan;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FoldCapability;
import net.ralsania.corej.core.expr.eval.TypedValue;
import net.ralsania.corej.core.expr.eval.UngatedProviderReachException;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.corej.core.expr.typed.Cursor;
import net.ralsania.corej.core.expr.typed.EffectiveGranularity;
import net.ralsania.corej.core.expr.typed.ExcludedLevelCellException;
import net.ralsania.corej.core.expr.typed.Granularity;
import net.ralsania.corej.core.expr.typed.Level;
import net.ralsania.corej.core.expr.typed.TypeExpectations;
import net.ralsania.corej.core.model.CheckCondition;
import net.ralsania.corej.core.model.CheckConditionAll;
import net.ralsania.corej.core.model.CheckConditionAny;
import net.ralsania.corej.core.model.CheckConditionExpression;
import net.ralsania.corej.core.model.CheckConditionNot;
import net.ralsania.corej.core.model.CompiledBinding;
import net.ralsania.corej.core.model.Executability;
import net.ralsania.corej.core.model.ExecutabilityHint;
import net.ralsania.corej.core.model.Outcome;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.Sensitivity;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.MergeException;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationFinding;

import org.jspecify.annotations.Nullable;

/**
 * Runs rules on one dataset. Before any row is read a rule passes the gates (its declared executability, its
 * admission, the Define-XML, library and dictionary it needs); a rule stopped there, or by a fault of its own while
 * it runs, is a skipped-rule row with the reason. Otherwise each Check level at or above the threshold reports the
 * rows where its condition and the Precondition hold, once per distinct finding, with the Output_Variables'
 * values, folded or collapsed into one dataset finding where the rule declares {@code Message_Folded}, at most the
 * cap per rule.
 */
public final class RuleRunner {

    private static final System.Logger LOGGER = System.getLogger(RuleRunner.class.getName());

    /** The source findings of the CORE check name. */
    public static final String SOURCE = "CORE";

    static final String LIBRARY_SKIP_REASON = "no standard metadata library available: seed the metadata cache with"
            + " the products of the rule packages, or set the CDISC Library Cache to a seeded one";

    static final String TERMINOLOGY_SKIP_REASON = "no controlled terminology loaded: seed the metadata cache with the"
            + " CT packages of the study, or choose CT Packages the CDISC Library Cache holds";

    /** The findings of a rule on the dataset, and why it (or a part of it) was not run; both may be given. */
    public record Result(List<ValidationFinding> findings, @Nullable String skipReason) {
    }

    private final EvaluationContext dataset;
    private final DefinePresence definePresence;
    private final Severity threshold;
    private final int maxFindings;
    private final @Nullable JoinCache joinCache;

    /**
     * @param aDataset        the dataset's context: its table and names, the study's resolver, the run's providers
     * @param aDefinePresence whether the run was given a Define-XML file, and whether it parsed
     * @param aThreshold      the lowest severity reported
     * @param aMaxFindings    the most findings of one rule on the dataset; zero or less for no cap
     * @param aJoinCache      the merged views shared by the dataset's rules
     */
    public RuleRunner(EvaluationContext aDataset, DefinePresence aDefinePresence, Severity aThreshold,
            int aMaxFindings, @Nullable JoinCache aJoinCache) {
        dataset = aDataset;
        definePresence = aDefinePresence;
        threshold = aThreshold;
        maxFindings = aMaxFindings;
        joinCache = aJoinCache;
    }

    /** Runs the rule, filed under its core id, on the dataset. */
    public Result run(Rule aRule, String aCoreId) {
        // The gates run in order and the first reason wins, so the rule is never compiled or read
        // on a dataset it cannot run on.
        String reason = gate(aRule);
        if (reason != null) {
            return new Result(List.of(), reason);
        }
        // Only the fault types listed in faultMessage become a skip reason; any other runtime
        // exception is rethrown there and leaves run.
        try {
            return execute(aRule, aCoreId);
        } catch (RuntimeException e) {
            return new Result(List.of(), faultMessage(e));
        }
    }

    private Result execute(Rule aRule, String aCoreId) {
        List<CheckLevelPlan> plans = plans(aRule);
        // No compiled level at or above the threshold is an empty result with no skip reason; this
        // is not a skip.
        if (plans.isEmpty()) {
            return new Result(List.of(), null);
        }
        IDataTable table = dataset.getTable();
        MergedEvaluation.Built built;
        try {
            // A MergeException here refuses the whole rule before any arm runs. A null built means
            // the rule reads the dataset's own table.
            built = MergedEvaluation.build(aRule, table, table, dataset.getDatasetResolver(), joinCache, aCoreId,
                    dataset.getDomainPrefix(), null, dataset.getMetadataProvider());
        } catch (MergeException e) {
            return new Result(List.of(), MergedEvaluation.MERGE_REFUSED_MESSAGE_PREFIX + e.getMessage());
        }
        Map<String, Object> bindings = new LinkedHashMap<>();
        if (aRule.getCompiledBindings() != null) {
            for (CompiledBinding b : aRule.getCompiledBindings().values()) {
                bindings.put(b.name(), new BindingValue(b));
            }
        }
        TypeExpectations expectations = TypeExpectations.forRule(aRule);
        EvaluationContext ctx = dataset.toBuilder().table(built == null ? table : built.table()).mergedView(built)
                .variables(bindings).numericExpectedColumns(expectations.numericDefaultColumns())
                .numericExpectedDynamicSites(expectations.numericDynamicSites())
                .evaluationDomain(aRule.getEvaluationDomain()).build();
        // The fold columns are worked out once, on the context without a cursor, and every arm and
        // level shares them.
        Findings findings = new Findings(aRule, aCoreId, foldColumns(aRule, ctx, plans));
        // A Check reading the variable cursor runs once per variable; each variable is an arm of the ledger.
        Domain domain = aRule.getEvaluationDomain();
        // The cursor walks the columns of the merged view when there is one, not only the
        // dataset's own columns.
        List<@Nullable String> arms = domain != null && domain.varCursor()
                ? new ArrayList<>(columnNames(ctx.getTable())) : Collections.singletonList(null);
        BindingLedger.Builder ledger = new BindingLedger.Builder();
        for (String cursor : arms) {
            // Arms after the cap is reached are not visited, so they count neither as run nor as
            // failed.
            if (findings.capped()) {
                break;
            }
            // The arm is counted before its outcome is noted, so failures can tell whether every
            // visited arm failed.
            ledger.visited();
            String arm = cursor != null ? cursor : String.valueOf(dataset.datasetName());
            try {
                ledger.note(BindingOutcome.fired(arm,
                        findings.collect(plans, ctx.toBuilder().cursorVariable(cursor).build(), cursor)));
            } catch (RuntimeException e) {
                // A fault stops only this arm. Findings the arm added before the fault stay in the
                // list.
                ledger.note(new BindingOutcome(arm, RuleExecutionStatus.FAILED, faultMessage(e), 0));
            }
        }
        return new Result(findings.list, failures(ledger.build()));
    }

    /**
     * The message of a runtime fault of the rule, which stops the rule (or one arm of it) and never the run; any
     * other exception is rethrown.
     */
    private static String faultMessage(RuntimeException aFault) {
        // MergeException is listed here as well as at the build, since evaluating a merged view
        // can raise it too.
        if (aFault instanceof RuleDefinitionException || aFault instanceof ExpressionException
                || aFault instanceof ColumnTypeMismatchException || aFault instanceof MergeErrorReadException
                || aFault instanceof DegenerateGroupKeyException || aFault instanceof GroupSplice.GroupSpliceException
                || aFault instanceof UngatedProviderReachException || aFault instanceof ExcludedLevelCellException
                || aFault instanceof MergeException) {
            LOGGER.log(System.Logger.Level.DEBUG, "rule fault: " + aFault.getMessage());
            // A fault with no message is reported as the text "null".
            return String.valueOf(aFault.getMessage());
        }
        throw aFault;
    }

    /** Why the rule is not run on the dataset before any row is read, or null when it passes every gate. */
    private @Nullable String gate(Rule aRule) {
        if (aRule.getExecutability() == Executability.NOT_EXECUTABLE) {
            ExecutabilityHint hint = aRule.getExecutabilityHint();
            List<String> why = new ArrayList<>();
            if (hint != null && hint.getCategory() != null) {
                why.add(hint.getCategory());
            }
            if (hint != null && hint.getDetail() != null) {
                why.add(hint.getDetail());
            }
            // For example, a hint with category and detail gives "the rule is declared Not
            // Executable: category — detail".
            return "the rule is declared Not Executable" + (why.isEmpty() ? "" : ": " + String.join(" — ", why));
        }
        String refusal = RuleCompiler.refusal(aRule, dataset.getDomainName());
        if (refusal != null) {
            return refusal;
        }
        // Whether the rule needs the Define-XML depends on the threshold as well as the rule.
        if (DefineNeed.of(aRule, threshold).skips(dataset.getDefineProvider() != null, definePresence)) {
            return DefineNeed.SKIP_REASON;
        }
        ProviderNeeds needs = ProviderNeeds.of(aRule);
        if (needs.library() && !LibraryAnswerability.libraryAnswerable(dataset.getMetadataProvider())) {
            return LIBRARY_SKIP_REASON;
        }
        // Without Define-XML codelists, codelist_terms and valid_codelist_dates answer from the CT packages alone.
        if (needs.terminology() && dataset.getDefineProvider() == null && (dataset.getMetadataProvider() == null
                || dataset.getMetadataProvider().isTerminologyUnavailable())) {
            // A Define-XML provider alone is enough to answer; without one, a missing metadata
            // provider counts as no terminology.
            return TERMINOLOGY_SKIP_REASON;
        }
        // With no dictionaries in the context, the dictionary gate is passed.
        return dataset.getDictionaries() == null ? null : needs.missingDictionary(dataset.getDictionaries());
    }

    /** The compiled Check levels at or above the threshold, most severe first. */
    private List<CheckLevelPlan> plans(Rule aRule) {
        Outcome outcome = aRule.getOutcome();
        List<String> outputs = outcome == null || outcome.getOutputVariables() == null ? List.of()
                : outcome.getOutputVariables().stream().filter(v -> v != null && !v.isBlank()).toList();
        // Collapsing is decided for the rule, so every plan carries the same flag.
        boolean collapsed = outcome != null && outcome.getMessageFolded() != null && FoldCapability.collapsible(aRule);
        List<CheckLevelPlan> out = new ArrayList<>();
        aRule.effectiveCheckLevels().forEach((level, check) -> {
            Expr expr = aRule.getCheckLevelExprs() == null ? null : aRule.getCheckLevelExprs().get(level);
            // A level passes when it compares at or before the threshold. A level with no compiled
            // expression is dropped without a reason.
            if (level.compareTo(threshold) <= 0 && expr != null) {
                out.add(new CheckLevelPlan(level, check.condition(), expr, collapsed, aRule.getEvaluationDomain(),
                        outputs, null));
            }
        });
        return out;
    }

    /**
     * The columns whose findings fold into one dataset finding: the absent columns that make the check hold on
     * their own, else, for a collapsible rule, the columns blank on every row whose blank fires the check; none
     * when the rule declares no {@code Message_Folded}.
     */
    private Set<String> foldColumns(Rule aRule, EvaluationContext aCtx, List<CheckLevelPlan> aPlans) {
        Outcome outcome = aRule.getOutcome();
        if (outcome == null || outcome.getMessageFolded() == null) {
            return Set.of();
        }
        FoldCapability.AbsentFoldCensus census = FoldCapability.absentTrueCapable(aRule,
                FoldCapability.censusContext(aRule, dataset.getTable(), dataset.getDomainPrefix()));
        // A usable absent-column fold takes precedence over the blank-column fold.
        if (census.capable() && !census.absentLeafColumns().isEmpty()) {
            return census.absentLeafColumns();
        }
        Set<String> blank = new LinkedHashSet<>();
        // aPlans is never empty here, because execute returns before this when there are no plans.
        if (aPlans.getFirst().collapsed()) {
            Set<String> keep = new HashSet<>();
            if (outcome.getKeepRowFindings() != null) {
                outcome.getKeepRowFindings().forEach(k -> keep.add(String.valueOf(k).strip()));
            }
            for (String column : FoldCapability.triggers(aRule, aCtx, keep).blank().keySet()) {
                Vector values = read(aCtx, column);
                // Only a real column counts. An absent column reads as a constant and is never
                // folded as blank. A table with zero rows counts as all blank.
                if (values instanceof ColumnVector && allBlank(values, aCtx.rowCount())) {
                    blank.add(column);
                }
            }
        }
        return blank;
    }

    private static boolean allBlank(Vector aValues, int aRows) {
        for (int r = 0; r < aRows; r++) {
            String text = aValues.value(r).text();
            if (text != null && !text.isBlank()) {
                return false;
            }
        }
        return true;
    }

    /** The findings of one rule, distinct by identity, up to the cap. */
    private final class Findings {

        private final Rule rule;
        private final String coreId;
        private final Set<String> folded;
        /**
         * seen spans every arm and level. A row already reported by an earlier, more severe level
         * is not reported again at a later one.
         */
        private final Set<FindingIdentity.Key> seen = new HashSet<>();
        private final List<ValidationFinding> list = new ArrayList<>();

        Findings(Rule aRule, String aCoreId, Set<String> aFolded) {
            rule = aRule;
            coreId = aCoreId;
            folded = aFolded;
        }

        boolean capped() {
            return maxFindings > 0 && list.size() >= maxFindings;
        }

        /** Adds the findings of every level on one arm; answers how many it added. */
        long collect(List<CheckLevelPlan> aPlans, EvaluationContext aCtx, @Nullable String aCursor) {
            int before = list.size();
            IDataTable view = aCtx.getTable();
            CheckCondition precondition = rule.getPrecondition();
            Expr pre = precondition == null ? null : CheckToExpr.toExpr(precondition);
            // The Precondition is evaluated once per arm, under that arm's cursor, and masks every
            // level's hits.
            BitSet admitted = pre == null ? null : ExprCompiler.evaluateCondition(pre, aCtx);
            // The output variables are taken from the first plan; plans() gives every plan the
            // same list.
            List<String> entries = resolveOutputEntries(aPlans.getFirst().outputVariables(), aCtx);
            FindingIdentity identity = FindingIdentity.of(aCtx, entries);
            Map<String, @Nullable Vector> values = new LinkedHashMap<>();
            for (String entry : entries) {
                values.put(entry, outputVector(aCtx, entry, aCursor));
            }
            Vector usubjid = read(aCtx, "USUBJID");
            Vector seq = read(aCtx, "--SEQ");
            boolean broadcast = aCtx.getEvaluationDomain() != null && aCtx.getEvaluationDomain().isBroadcast();
            // The findings' granularity: the declared Sensitivity (undeclared: per record), or the check's coarser one.
            Level derived = new Level(broadcast ? Granularity.Simple.DATASET : Granularity.Simple.RECORD,
                    aCursor == null ? Cursor.ABSENT : Cursor.PRESENT);
            // Sensitivity is RECORD when undeclared. Any granularity at dataset rank or coarser
            // yields a single dataset finding.
            boolean perDataset = EffectiveGranularity.of(Objects.requireNonNullElse(rule.getSensitivity(),
                    Sensitivity.RECORD), Set.of(), derived).granularity().rank() <= Granularity.Simple.DATASET.rank();
            for (CheckLevelPlan plan : aPlans) {
                BitSet hits = ExprCompiler.evaluateCondition(plan.expr(), aCtx);
                if (admitted != null) {
                    hits.and(admitted);
                }
                if (hits.isEmpty()) {
                    continue;
                }
                if (!folded.isEmpty() || perDataset) {
                    // One dataset finding: a fold stands for every row, a dataset-level check or rule holds for the
                    // dataset.
                    if (!capped() && seen.add(new FindingIdentity.Key(-1, null, null))) {
                        Violation.Unit unit = folded.isEmpty() ? Violation.Unit.DATASET : Violation.Unit.DATASET_FOLDED;
                        add(new Violation(-1, Map.of(), null, null, Map.of(), plan.level(), unit), folded.isEmpty()
                                ? names(entries, aCursor) : List.copyOf(folded));
                    }
                    continue;
                }
                // The cap is checked before each row, so a level can stop partway through its
                // hits.
                for (int row = hits.nextSetBit(0); row >= 0 && !capped(); row = hits.nextSetBit(row + 1)) {
                    // Identity and the reported row use the real row index, while cells are read
                    // at the view's row.
                    long realRow = view.getRealRowIndex(row);
                    if (!seen.add(identity.at(view, row, realRow, aCursor))) {
                        continue;
                    }
                    Map<String, String> reported = new LinkedHashMap<>();
                    List<String> named = new ArrayList<>();
                    for (Map.Entry<String, @Nullable Vector> e : values.entrySet()) {
                        // An entry with no value at this row is listed by name instead of being
                        // reported with a value.
                        String value = outputValue(e.getKey(), e.getValue(), row);
                        if (value != null) {
                            reported.put(e.getKey(), value);
                        } else {
                            named.add(e.getKey());
                        }
                    }
                    Violation.Unit unit = aCursor == null ? new Violation.Unit.Row(realRow)
                            : new Violation.Unit.Column(aCursor, realRow);
                    add(new Violation(realRow, reported, text(usubjid, row), text(seq, row), Map.of(), plan.level(),
                            unit, null, named), names(entries, aCursor));
                }
            }
            // This logs when the cap is reached or hit on this arm; execute then visits no further
            // arms.
            if (capped()) {
                LOGGER.log(System.Logger.Level.INFO, "rule " + coreId + " on " + dataset.datasetName()
                        + ": findings capped at " + maxFindings);
            }
            // The ledger records this count as the arm's number of findings.
            return list.size() - before;
        }

        private void add(Violation aViolation, List<String> aVariables) {
            Outcome outcome = rule.getOutcome();
            boolean folding = aViolation.getUnit() == Violation.Unit.DATASET_FOLDED;
            // A folded finding uses Message_Folded. Without a message the rule's description is
            // used, then the core id.
            String message = outcome == null ? null : folding ? outcome.getMessageFolded() : outcome.getMessage();
            if (message == null) {
                message = rule.getDescription() != null ? rule.getDescription() : coreId;
            }
            // Dataset and folded findings carry no row number, since their row is -1.
            boolean record = aViolation.getUnit() instanceof Violation.Unit.Row
                    || aViolation.getUnit() instanceof Violation.Unit.Column;
            list.add(ValidationFinding.builder().source(SOURCE).ruleId(coreId).kind(FindingKind.RULE_VIOLATION)
                    .severity(aViolation.getLevel()).message(message).variableNames(aVariables)
                    .row(record ? aViolation.getRowNumber() : null).usubjid(aViolation.getUsubjid())
                    .seq(aViolation.getSeq()).values(aViolation.getValues()).build());
        }
    }

    /** The variables a finding names: the variable under the cursor, then the output entries. */
    private static List<String> names(List<String> aEntries, @Nullable String aCursor) {
        // The cursor variable is not listed twice when it is already an output entry.
        if (aCursor == null || aEntries.contains(aCursor)) {
            return aEntries;
        }
        List<String> out = new ArrayList<>(List.of(aCursor));
        out.addAll(aEntries);
        return out;
    }

    /**
     * The values of an output entry over the rows: the variable under the cursor for {@code variable_name}, its
     * cells for {@code variable_value}, else the entry read as an operand (a column, a joined column, a binding, a
     * metadata name); null when the entry has no value here.
     */
    private static @Nullable Vector outputVector(EvaluationContext aCtx, String aEntry, @Nullable String aCursor) {
        OutputEntryKind kind = OutputEntryKind.of(aEntry);
        if (kind == OutputEntryKind.NAME || OutputEntryKind.VARIABLE_VALUE.equals(aEntry)) {
            // Without a cursor, the variable_name and variable_value entries have nothing to show.
            return aCursor == null ? null : kind == OutputEntryKind.NAME ? ConstVector.of(aCursor) : read(aCtx, aCursor);
        }
        try {
            Vector values = read(aCtx, aEntry);
            // An absent column reads as a constant missing value; the finding lists it by name instead.
            boolean absent = kind == OutputEntryKind.COLUMN && aEntry.indexOf('.') < 0 && !(values instanceof ColumnVector);
            return absent ? null : values;
        } catch (RuntimeException e) {
            LOGGER.log(System.Logger.Level.DEBUG, "output entry " + aEntry + " cannot be read: " + e.getMessage());
            return null;
        }
    }

    /**
     * The text of an entry at a row: a metadata or virtual name with no value carries its typed default, a missing
     * value of another entry reads empty, an entry with no values at all is null, to be listed by name.
     */
    private static @Nullable String outputValue(String aEntry, @Nullable Vector aValues, int aRow) {
        OutputEntryKind kind = OutputEntryKind.of(aEntry);
        // Only metadata and virtual names have a typed default; names, columns and bindings do
        // not.
        boolean typed = kind != OutputEntryKind.NAME && kind != OutputEntryKind.COLUMN && kind != OutputEntryKind.BINDING;
        if (aValues == null) {
            return typed ? kind.defaultValue() : null;
        }
        TypedValue value = aValues.value(aRow);
        if (value.resolved() instanceof Collection<?> list) {
            // A resolved collection is reported in the collection's own text form, for example
            // "[A, B]".
            return list.toString();
        }
        return value.isMissing() ? typed ? kind.defaultValue() : "" : Objects.requireNonNullElse(value.text(), "");
    }

    /** The name read as an operand over the context's table. */
    private static Vector read(EvaluationContext aCtx, String aName) {
        // The -1 is passed to the operand classifier unchanged.
        return ExprCompiler.evaluateValueExpression(new Expr.Ref(aName, OperandClassifier.classify(aName, -1)), aCtx);
    }

    private static @Nullable String text(@Nullable Vector aValues, int aRow) {
        String text = aValues == null ? null : aValues.value(aRow).text();
        // A blank USUBJID or --SEQ is reported as absent rather than as an empty string.
        return text == null || text.isBlank() ? null : text.strip();
    }

    /** The variable names a cursor walks: the table's columns in their order. */
    private static List<String> columnNames(IDataTable aTable) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < aTable.getMetaData().getColumnCount(); i++) {
            out.add(aTable.getMetaData().getColumn(i).getName());
        }
        return out;
    }

    /** Why arms failed: the first message, naming the variables when others ran; null when every arm ran. */
    private static @Nullable String failures(BindingLedger aLedger) {
        List<BindingOutcome> failed = aLedger.outcomes().stream()
                .filter(o -> o.status() != RuleExecutionStatus.EXECUTED).toList();
        if (failed.isEmpty()) {
            return null;
        }
        String message = String.valueOf(failed.getFirst().message());
        // When every visited arm failed, the bare first message is returned. Otherwise the failing
        // arms are named, for example "not run on AESTDTC, AEENDTC: " followed by the first
        // message.
        return failed.size() == aLedger.iterated() ? message
                : "not run on " + String.join(", ", failed.stream().map(BindingOutcome::variable).toList()) + ": "
                        + message;
    }

    /**
     * The Output_Variables as findings report them: blank entries dropped, {@code --} resolved to the dataset's
     * prefix, each once, in the written order.
     */
    public static List<String> resolveOutputEntries(List<String> aOutputVariables, EvaluationContext aCtx) {
        String prefix = DatasetIdentity.variableWildcardPrefix(aCtx.getTable(), aCtx.getDomainPrefix());
        Set<String> out = new LinkedHashSet<>();
        for (String entry : aOutputVariables) {
            if (entry != null && !entry.isBlank()) {
                String name = entry.strip();
                // Every "--" is replaced, so with prefix AE, "--SEQ" gives "AESEQ". It then merges
                // with a written "AESEQ", because entries are kept once.
                out.add(prefix == null ? name : name.replace("--", prefix));
            }
        }
        return List.copyOf(out);
    }

    /** Whether the condition names an operand (a column, metadata name or function) starting with the prefix. */
    public static boolean referencesOperandPrefix(@Nullable CheckCondition aCondition, String aPrefix) {
        // The switch must cover every CheckCondition, so adding a condition type needs a case
        // here.
        return switch (aCondition) {
            case null -> false;
            // The prefix is lowered only here; the All, Any and Not cases pass it on unchanged.
            case CheckConditionExpression e -> referencesPrefix(e.expr(), aPrefix.toLowerCase(Locale.ROOT));
            case CheckConditionAll all -> all.getConditions().stream().anyMatch(c -> referencesOperandPrefix(c, aPrefix));
            case CheckConditionAny any -> any.getConditions().stream().anyMatch(c -> referencesOperandPrefix(c, aPrefix));
            case CheckConditionNot not -> referencesOperandPrefix(not.getCondition(), aPrefix);
        };
    }

    private static boolean referencesPrefix(Expr aExpr, String aPrefix) {
        // Names are compared case-insensitively, and the check recurses through every operand of
        // the expression.
        String name = aExpr instanceof Expr.Ref r ? r.name() : aExpr instanceof Expr.Call c ? c.name() : null;
        return name != null && name.toLowerCase(Locale.ROOT).startsWith(aPrefix)
                || DomainScan.operands(aExpr).stream()
                        .anyMatch(o -> referencesPrefix(o, aPrefix));
    }
}
