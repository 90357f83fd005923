package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.ralsania.corej.core.expr.CheckToExpr;
import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.convert.BindingInliner;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.MetadataExprScan;
import net.ralsania.corej.core.expr.eval.MetadataLevel;
import net.ralsania.corej.core.metadata.dictionary.InstalledDictionaries;
import net.ralsania.corej.core.model.CheckCondition;
import net.ralsania.corej.core.model.CheckConditionExpression;
import net.ralsania.corej.core.model.LevelCheck;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.corej.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * Which of the run's metadata providers a rule or an expression reads: the study's Define-XML, the standard's
 * library, controlled terminology, and the coding dictionaries by type. The run skips a rule whose needs it cannot
 * meet before any row is read ({@link DefineNeed}, {@link LibraryAnswerability}, {@link #missingDictionary}); a
 * kernel that still reaches a missing provider throws
 * {@link net.ralsania.corej.core.expr.eval.UngatedProviderReachException}.
 *
 * @param dictionaries the lower-case dictionary types a rule names ({@code meddra}, {@code whodrug}, ...)
 */
public record ProviderNeeds(boolean define, boolean library, boolean terminology, Set<String> dictionaries) {

    /**
     * The shared empty value: ofCall returns this instance when a call reads nothing, and plus
     * returns its receiver unchanged when given a value equal to it.
     */
    public static final ProviderNeeds NONE = new ProviderNeeds(false, false, false, Set.of());

    public ProviderNeeds {
        // Copies the set so the record cannot change afterwards; Set.copyOf throws on a null set
        // or a null element, and its iteration order is unspecified.
        dictionaries = Set.copyOf(dictionaries);
    }

    /** What a call reads by itself: its function's provider, or the level of a metadata accessor. */
    public static ProviderNeeds ofCall(Expr.Call aCall) {
        // A name with no registered descriptor has no provider, so only its metadata level can
        // mark define or library.
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        FunctionDescriptor.Provider provider = d == null ? null : d.provider();
        MetadataLevel level = MetadataExprScan.level(aCall);
        FunctionDescriptor.ProviderKind kind = provider == null ? null : provider.kind();
        Set<String> dictionaries = kind == FunctionDescriptor.ProviderKind.DICTIONARY
                ? dictionaryOf(d, aCall, provider.typeParameter()) : Set.of();
        ProviderNeeds needs = new ProviderNeeds(kind == FunctionDescriptor.ProviderKind.DEFINE
                || level == MetadataLevel.DEFINE, kind == FunctionDescriptor.ProviderKind.LIBRARY
                || level == MetadataLevel.LIBRARY, kind == FunctionDescriptor.ProviderKind.TERMINOLOGY, dictionaries);
        // Hands back the shared NONE instance when nothing is read, instead of an equal copy.
        return needs.equals(NONE) ? NONE : needs;
    }

    /** The dictionary type a call names as a string in the operand of the type parameter. */
    private static Set<String> dictionaryOf(FunctionDescriptor aDescriptor, Expr.Call aCall,
            @Nullable String aParameter) {
        // When several parameters share the name, the last one wins; when none matches, position
        // stays -1 and only a keyword argument can supply the operand.
        int position = -1;
        for (int i = 0; i < aDescriptor.parameters().size(); i++) {
            if (aDescriptor.parameters().get(i).name().equals(aParameter)) {
                position = i;
            }
        }
        // A keyword argument takes precedence over the positional one.
        Expr operand = aCall.kwargs().containsKey(aParameter) ? aCall.kwargs().get(aParameter)
                : position >= 0 && position < aCall.args().size() ? aCall.args().get(position) : null;
        // Only a string literal names a type, so " MedDRA " gives {"meddra"}; a computed operand
        // gives no type, and missingDictionary cannot then skip the rule for it.
        return operand instanceof Expr.Lit lit && lit.value() instanceof String type
                ? Set.of(type.strip().toLowerCase(Locale.ROOT)) : Set.of();
    }

    /** What an expression reads: every call and bare metadata name in it. */
    public static ProviderNeeds of(Expr aExpr) {
        return switch (aExpr) {
            case Expr.Call call -> {
                ProviderNeeds needs = ofCall(call);
                for (Expr arg : call.args()) {
                    needs = needs.plus(of(arg));
                }
                for (Expr arg : call.kwargs().values()) {
                    needs = needs.plus(of(arg));
                }
                yield needs;
            }
            case Expr.Ref ref -> new ProviderNeeds(MetadataExprScan.readsDefineItself(ref),
                    MetadataExprScan.readsLibraryItself(ref), false, Set.of());
            // Only a list literal holds expressions to scan, and every item must be an Expr or the
            // cast throws; any other literal reads nothing.
            case Expr.Lit lit -> lit.kind() == Expr.LitKind.LIST && lit.value() instanceof List<?> items
                    ? ofAll(items.stream().map(Expr.class::cast).toList()) : NONE;
            case Expr.Not not -> of(not.inner());
            case Expr.And and -> ofAll(and.parts());
            case Expr.Or or -> ofAll(or.parts());
            case Expr.Binary binary -> of(binary.left()).plus(of(binary.right()));
        };
    }

    private static ProviderNeeds ofAll(List<Expr> aExprs) {
        ProviderNeeds needs = NONE;
        for (Expr e : aExprs) {
            needs = needs.plus(of(e));
        }
        return needs;
    }

    /** What a rule reads: its checks at every level, its precondition, match dataset filters and bindings. */
    public static ProviderNeeds of(Rule aRule) {
        List<Expr> exprs = new ArrayList<>(BindingInliner.compiledExpressions(aRule).values());
        for (LevelCheck level : aRule.effectiveCheckLevels().values()) {
            addCondition(exprs, level.condition());
        }
        addCondition(exprs, aRule.getPrecondition());
        // A rule with no match datasets is treated as having none to filter.
        for (MatchDataset match : aRule.getMatchDatasets() == null ? List.<MatchDataset>of()
                : aRule.getMatchDatasets()) {
            if (match.filterExpr() != null) {
                exprs.add(match.filterExpr());
            }
        }
        return ofAll(exprs);
    }

    private static void addCondition(List<Expr> aOut, @Nullable CheckCondition aCondition) {
        try {
            Expr expr = aCondition instanceof CheckConditionExpression ce ? ce.expr() : CheckToExpr.toExpr(aCondition);
            if (expr != null) {
                aOut.add(expr);
            }
        } catch (ExpressionException e) {
            // A condition that does not convert fails the rule's compile, which reports it.
        }
    }

    public ProviderNeeds plus(ProviderNeeds aOther) {
        if (aOther.equals(NONE)) {
            return this;
        }
        // Collects the union of both sides' types, so each type appears once.
        Set<String> types = new TreeSet<>(dictionaries);
        types.addAll(aOther.dictionaries);
        // Each flag is the OR of both sides, so the order in which needs are added does not change
        // the result.
        return new ProviderNeeds(define || aOther.define, library || aOther.library,
                terminology || aOther.terminology, types);
    }

    /**
     * Why the rule cannot run on the run's dictionaries: the reason of the first type it names that is not
     * installed; null when every one is.
     */
    public @Nullable String missingDictionary(InstalledDictionaries aDictionaries) {
        // Re-sorted because the record's set has no defined order; this makes "first" alphabetical
        // and the reported reason the same on every run.
        for (String type : new TreeSet<>(dictionaries)) {
            String reason = aDictionaries.notInstalledReason(type);
            if (reason != null) {
                return reason;
            }
        }
        return null;
    }
}
