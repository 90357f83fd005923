package net.ralsania.corej.core.expr.eval;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.model.CompiledBinding;
import net.ralsania.corej.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * The domains of a rule's bindings, for judging a {@code $}-reference: the domain compiled for the binding, else
 * the one inferred from its expression.
 */
public final class BindingDomains {

    private final Rule rule;
    /**
     * Inferred domains, kept for the life of this instance.
     */
    private final Map<String, Domain> inferred = new HashMap<>();
    /**
     * Bindings whose inference is running now, used to find a cycle.
     */
    private final Set<String> open = new HashSet<>();

    private BindingDomains(Rule aRule) {
        rule = aRule;
    }

    public static BindingDomains forRule(Rule aRule) {
        return new BindingDomains(aRule);
    }

    /** The domain of the binding; null when the rule declares none of that name. */
    public @Nullable Domain of(String aName) {
        CompiledBinding compiled = rule.compiledBinding(aName);
        // A compiled domain wins over inference.
        if (compiled != null && compiled.domain() != null) {
            return compiled.domain();
        }
        Expr expr = rule.getBindings().get(aName);
        if (expr == null) {
            return null;
        }
        Domain known = inferred.get(aName);
        if (known != null) {
            return known;
        }
        // A binding reached again while its own expression is judged is cyclic; the type check refuses it, and
        // until then it is judged as needing a cursor, the reading that refuses more.
        if (!open.add(aName)) {
            return Domain.ROW;
        }
        try {
            Domain domain = DomainScan.infer(expr, this);
            inferred.put(aName, domain);
            return domain;
        } finally {
            // Removed even when inference throws, so a failed binding is not later read as cyclic.
            open.remove(aName);
        }
    }
}
