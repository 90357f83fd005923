package net.ralsania.corej.core.exec;

import java.util.BitSet;

import net.ralsania.corej.core.expr.eval.BoolListVector;
import net.ralsania.corej.core.expr.eval.ColumnVector;
import net.ralsania.corej.core.expr.eval.ComputedVector;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.ListVector;
import net.ralsania.corej.core.expr.eval.Vector;

/**
 * Size estimates for memoized values: a per-entry overhead plus the bytes owned by
 * the value.
 */
final class SizeEstimate {

    /** The per-entry overhead, in bytes (a rough estimate). */
    static final long ENTRY_OVERHEAD = 64L;

    private SizeEstimate() {
    }

    /**
     * Estimates the bytes of a memoized value: a bit set's words, and for a
     * {@link Vector} the data it owns — a column or constant vector adds nothing, a
     * {@link ComputedVector} or bool list adds its own
     * estimate, and a list vector sums its elements' estimates.
     *
     * @param v the value stored
     * @return the estimated bytes
     */
    static long of(Object v) {
        if (v instanceof BitSet bits) {
            // BitSet.size() counts bits in whole 64-bit words, so dividing by 8 gives the bytes
            // held; for example, 128 bits gives 16 bytes.
            return ENTRY_OVERHEAD + bits.size() / 8;
        }
        if (v instanceof Vector vector) {
            return switch (vector) {
                // Column and constant vectors count only the entry overhead, since their data is
                // not counted as owned by the memo entry.
                case ColumnVector ignored -> ENTRY_OVERHEAD;
                case ConstVector ignored -> ENTRY_OVERHEAD;
                case ComputedVector cv -> ENTRY_OVERHEAD + cv.estimatedBytes();
                case BoolListVector bools -> ENTRY_OVERHEAD + bools.estimatedBytes();
                // A list vector adds each element's own estimate recursively, so nested lists
                // count every level, with each element also counting its own entry overhead.
                case ListVector list -> {
                    long sum = ENTRY_OVERHEAD;
                    for (Vector element : list.elements()) {
                        sum += of(element);
                    }
                    yield sum;
                }
            };
        }
        // Any other value counts only the entry overhead.
        return ENTRY_OVERHEAD;
    }
}
