package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.CheckToExpr;
import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.convert.BindingInliner;
import net.ralsania.corej.core.expr.eval.BareWordAdvice;
import net.ralsania.corej.core.expr.eval.BindingDomains;
import net.ralsania.corej.core.expr.eval.Domain;
import net.ralsania.corej.core.expr.eval.DomainScan;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FoldCapability;
import net.ralsania.corej.core.expr.eval.ListOperandLevel;
import net.ralsania.corej.core.expr.eval.NameListBinding;
import net.ralsania.corej.core.expr.typed.StageAChecker;
import net.ralsania.corej.core.expr.typed.StageAFinding;
import net.ralsania.corej.core.model.CompiledBinding;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/**
 * Compiles a rule once, before any dataset is read: its bindings with the names they depend on and their domains,
 * the Check's expression per level and where it is evaluated, then the admission checks — the type check (its
 * armed findings), the plans of every expression (each call's bind-time checks), and, where declared, the
 * Message_Folded and Keep_Row_Findings checks. A rule that fails them carries its refusal, the text of its
 * skipped-rule row.
 */
public final class RuleCompiler {

    private static final System.Logger LOGGER = System.getLogger(RuleCompiler.class.getName());

    private RuleCompiler() {
    }

    /**
     * Compiles the rule, the first time it is asked, into its compiled members.
     *
     * @return the refusal, null when the rule is admitted
     */
    public static @Nullable String compile(Rule aRule) {
        // Locks on the rule itself so concurrent callers build it once and then read the same
        // refusal.
        synchronized (aRule) {
            if (!aRule.isCompiled()) {
                build(aRule);
                // Marked compiled only after build returns; if build throws, the next call tries
                // again.
                aRule.setCompiled(true);
            }
            return aRule.getRefusal();
        }
    }

    /**
     * The rule's refusal on a dataset of the domain: its own, else the first refusal of the list-operand and
     * name-list admission, judged with the domain bound for the advice texts.
     */
    public static @Nullable String refusal(Rule aRule, @Nullable String aDomain) {
        String refusal = compile(aRule);
        if (refusal != null) {
            return refusal;
        }
        // A one-element holder, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        // Not cached: the advice depends on the domain, so this is re-judged on every call.
        BareWordAdvice.inDomain(aDomain, () -> found[0] = listAdmission(aRule));
        return found[0];
    }

    private static @Nullable String listAdmission(Rule aRule) {
        Map<String, Expr> nameLists = new LinkedHashMap<>();
        aRule.getBindings().forEach((name, expr) -> {
            if (NameListBinding.isNameList(expr)) {
                nameLists.put(name, expr);
            }
        });
        // Roots are checked in order and the first refusal wins; within a root the order is list
        // operands, then name-list reads, then splices.
        for (Map.Entry<String, Expr> root : StageAChecker.roots(aRule).entrySet()) {
            String where = root.getKey();
            String refusal = ListOperandLevel.firstRefusal(root.getValue(), aRule, where);
            if (refusal == null) {
                refusal = NameListBinding.firstValueRead(root.getValue(), nameLists, where);
            }
            if (refusal == null) {
                refusal = spliceRefusal(root.getValue(), aRule.getBindings(), where);
            }
            if (refusal != null) {
                return refusal;
            }
        }
        return null;
    }

    private static @Nullable String spliceRefusal(Expr aExpr, Map<String, Expr> aBound, String aWhere) {
        // Only a call can refuse a splice; the operands are searched depth-first for the first
        // refusal.
        if (aExpr instanceof Expr.Call c) {
            String refusal = NameListBinding.stringListSpliceRefusal(c, aBound);
            if (refusal != null) {
                return aWhere + ": " + refusal;
            }
        }
        for (Expr operand : DomainScan.operands(aExpr)) {
            String refusal = spliceRefusal(operand, aBound, aWhere);
            if (refusal != null) {
                return refusal;
            }
        }
        return null;
    }

    private static void build(Rule aRule) {
        Map<String, Expr> bound = BindingInliner.compiledExpressions(aRule);
        Map<String, CompiledBinding> bindings = new LinkedHashMap<>();
        for (Map.Entry<String, Expr> b : bound.entrySet()) {
            // The domain starts empty and is filled in by the loop below.
            bindings.put(b.getKey(), new CompiledBinding(b.getKey(), b.getValue(),
                    predecessors(b.getValue(), bound.keySet()), null));
        }
        // The loop below writes to this same map, so each binding can see the domains already
        // inferred for the bindings before it.
        aRule.setCompiledBindings(bindings);
        // In declared order, so that each binding is judged by the domains of those it reads.
        for (CompiledBinding b : List.copyOf(bindings.values())) {
            bindings.put(b.name(), b.withDomain(DomainScan.infer(b.expression(), BindingDomains.forRule(aRule))));
        }
        // An EnumMap iterates in severity constant order, so the single Check expression is the
        // one of the first severity present.
        Map<Severity, Expr> levels = new EnumMap<>(Severity.class);
        aRule.effectiveCheckLevels().forEach((level, check) -> {
            Expr expr = CheckToExpr.toExpr(check.condition());
            if (expr != null) {
                levels.put(level, expr);
            }
        });
        aRule.setCheckLevelExprs(levels);
        aRule.setCheckExpr(levels.isEmpty() ? null : levels.values().iterator().next());
        // Starts from BROADCAST and joins each level's domain; a rule with no Check levels stays
        // BROADCAST.
        Domain domain = Domain.BROADCAST;
        for (Expr level : levels.values()) {
            domain = domain.join(DomainScan.infer(level, BindingDomains.forRule(aRule)));
        }
        aRule.setEvaluationDomain(domain);
        // Stored before admission, which reads these findings.
        aRule.setStageAFindings(StageAChecker.check(aRule));
        aRule.setRefusal(admission(aRule));
    }

    /** Every refusal of the rule joined into one text, or null when it is admitted. */
    private static @Nullable String admission(Rule aRule) {
        List<String> refusals = new ArrayList<>();
        for (StageAFinding finding : aRule.getStageAFindings()) {
            // Only armed findings refuse the rule; the rest are logged at debug level only.
            if (finding.kind().armed()) {
                refusals.add(finding.toString());
            } else {
                LOGGER.log(System.Logger.Level.DEBUG, "rule {0}: {1}", aRule.getId(), finding);
            }
        }
        // Plans are only built over a well-typed rule: a cycle or a bad call would fail there again, less plainly.
        if (refusals.isEmpty()) {
            plans(aRule, refusals);
        }
        // The fold checks run only when the outcome declares Message_Folded; the keep-row checks
        // are always run.
        if (aRule.getOutcome() != null && aRule.getOutcome().getMessageFolded() != null) {
            refusals.addAll(FoldCapability.refusals(aRule));
        }
        refusals.addAll(FoldCapability.keepRowFindingsErrors(aRule));
        // All refusals go into one text, e.g. "Check: x; Precondition: y".
        return refusals.isEmpty() ? null : String.join("; ", refusals);
    }

    /**
     * Plans every binding, Check level and the Precondition, so each call's bind-time checks run now; a value plan
     * plans a condition's calls as its condition plan does.
     */
    private static void plans(Rule aRule, List<String> aRefusals) {
        StageAChecker.roots(aRule).forEach((where, expr) -> {
            try {
                // The plan itself is discarded; it is built only so its bind-time checks throw
                // now.
                ExprCompiler.value(expr);
            } catch (ExpressionException | RuleDefinitionException e) {
                aRefusals.add(where + ": " + e.getMessage());
            }
        });
    }

    /** The declared bindings the expression reads, in the order it first reads them. */
    private static List<String> predecessors(Expr aExpr, Set<String> aDeclared) {
        Set<String> out = new LinkedHashSet<>();
        collect(aExpr, aDeclared, out);
        return List.copyOf(out);
    }

    private static void collect(Expr aExpr, Set<String> aDeclared, Set<String> aOut) {
        // Only operation references to declared bindings count; any other reference is ignored.
        if (aExpr instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF && aDeclared.contains(r.name())) {
            aOut.add(r.name());
        }
        // Recurses into every operand, so nested reads count too; the ordered set keeps each name
        // once, at the point it is first read.
        DomainScan.operands(aExpr).forEach(o -> collect(o, aDeclared, aOut));
    }
}
