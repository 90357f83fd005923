package net.ralsania.corej.core.expr.eval;

import java.util.List;

import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * What one node of an expression reads of the run's metadata by itself, its operands aside: the provider gates ask
 * it before any row is read.
 */
public final class MetadataExprScan {

    /** The prefix of the value-level metadata operands. */
    static final String VLM_PREFIX = "define_vlm_";

    private MetadataExprScan() {
    }

    /**
     * Whether the node reads Define-XML metadata: a bare {@code define_*} metadata name, or a metadata accessor (or
     * its bare name) read at the DEFINE level, named or its only level.
     */
    public static boolean readsDefineItself(Expr aNode) {
        return reads(aNode, MetadataLevel.DEFINE);
    }

    /** Whether the node reads the standard's library: as {@link #readsDefineItself} for LIBRARY. */
    public static boolean readsLibraryItself(Expr aNode) {
        return reads(aNode, MetadataLevel.LIBRARY);
    }

    private static boolean reads(Expr aNode, MetadataLevel aLevel) {
        return switch (aNode) {
            // A column of that name would be read instead; without the table at hand the name counts as a read.
            case Expr.Ref ref -> ref.kind() == OperandKind.COLUMN
                    && MetadataAccessors.operandLevel(ref.name()) == aLevel;
            // Only a metadata accessor call yields a level; every other call gets null, which
            // never equals aLevel.
            case Expr.Call call -> level(call) == aLevel;
            default -> false;
        };
    }

    /**
     * The level a metadata accessor call reads at: its level operand, else its only level; null for the cascade, an
     * unreadable level (the compile reports it) or any other call.
     */
    public static @Nullable MetadataLevel level(Expr.Call aCall) {
        MetadataAttribute attr = MetadataAttribute.fromFunction(aCall.name());
        if (attr == null) {
            return null;
        }
        try {
            // levelOf throws on a level operand it cannot read; that is caught here so the
            // provider gate gets null, and the compile reports the error instead.
            MetadataLevel named = MetadataAccessors.levelOf(attr, aCall);
            if (named != null) {
                return named;
            }
        } catch (RuleDefinitionException e) {
            return null;
        }
        List<MetadataLevel> levels = attr.supportedLevels();
        // An accessor with several levels and no level operand reads the cascade, which is no
        // single level, so null.
        return levels.size() == 1 ? levels.getFirst() : null;
    }
}
