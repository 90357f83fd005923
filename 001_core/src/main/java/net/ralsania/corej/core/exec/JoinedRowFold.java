package net.ralsania.corej.core.exec;

import java.util.BitSet;

import org.jspecify.annotations.Nullable;

/**
 * Folds a per-row condition vector over the repeat rows of each real row by quantifier:
 * ANY keeps a row iff any repeat of its real row is true, ALL keeps it iff every repeat is true,
 * NONE keeps it iff no repeat is true. Each row takes its representative's verdict.
 */
public final class JoinedRowFold {

    /** The {@code joined} property name. */
    public static final String JOINED = "joined";

    /** The three fold quantifiers. */
    public enum Quantifier {
        ANY, ALL, NONE;
    }

    private JoinedRowFold() {
    }

    /** The quantifier the name spells, or null. */
    public static @Nullable Quantifier quantifier(String name) {
        return switch (name) {
            case "any" -> Quantifier.ANY;
            case "all" -> Quantifier.ALL;
            case "none" -> Quantifier.NONE;
            default -> null;
        };
    }

    /** Whether the name is one of the three fold quantifiers. */
    public static boolean isQuantifier(String name) {
        return quantifier(name) != null;
    }

    /**
     * Folds the per-row condition truth over the repeat rows of each real row. Without repeating
     * rows, or with more rows than the context holds, the condition passes through unchanged,
     * inverted for NONE.
     */
    public static BitSet fold(Quantifier quantifier, BitSet condition, EvaluationContext ctx, int rowCount) {
        // Null when the table has no repeating rows.
        var real = RealRows.ofRepeating(ctx.getTable());
        var out = new BitSet(rowCount);
        // A row count above the context's rows could index past what the representative map
        // covers, so the fold is skipped.
        if (real == null || rowCount > ctx.rowCount()) {
            out.or(condition);
            if (quantifier == Quantifier.NONE) {
                out.flip(0, rowCount);
            }
            return out;
        }
        // Mark the real rows: for ALL those with a false repeat, otherwise those with a true repeat.
        var records = new BitSet(real.count());
        if (quantifier == Quantifier.ALL) {
            for (int row = condition.nextClearBit(0); row < rowCount; row = condition.nextClearBit(row + 1)) {
                records.set(real.representative(row));
            }
        } else {
            // Bits at or above rowCount are ignored; stream() yields ascending indices, so
            // takeWhile stops at the first one.
            condition.stream().takeWhile(row -> row < rowCount)
                .forEach(row -> records.set(real.representative(row)));
        }
        // Broadcast each real row's verdict over its repeats: ANY keeps marked rows, ALL and NONE
        // keep unmarked ones.
        boolean setWhenMarked = quantifier == Quantifier.ANY;
        for (int row = 0; row < rowCount; row++) {
            if (records.get(real.representative(row)) == setWhenMarked) {
                out.set(row);
            }
        }
        return out;
    }
}
