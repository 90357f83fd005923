package net.ralsania.corej.core.exec;

import net.ralsania.corej.core.expr.OperandClassifier;
import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/** Resolves the {@code --} of a name to the prefix of the dataset's variables. */
public final class ExprPrefixResolver {

    private ExprPrefixResolver() {
    }

    /** The reference with {@code --} replaced by the prefix; the reference itself when there is nothing to resolve. */
    public static Expr resolve(Expr.Ref aRef, @Nullable String aPrefix, @Nullable String aDomain) {
        String name = aRef.name();
        // The variable prefix wins over the domain. With AE, "--SEQ" resolves to AESEQ.
        String prefix = aPrefix != null ? aPrefix : aDomain;
        if (prefix == null || !name.contains("--")) {
            return aRef;
        }
        String resolved = name.replace("--", prefix);
        // The resolved name is classified anew rather than keeping the operand kind of the
        // wildcard name.
        return new Expr.Ref(resolved, OperandClassifier.classify(resolved, -1));
    }
}
