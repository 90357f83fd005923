package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;

/** The outcomes noted for a set of bindings, with how many bindings were visited. */
public record BindingLedger(int iterated, List<BindingOutcome> outcomes) {

    /**
     * Copies the list, so builder notes added after build never show in a built ledger.
     */
    public BindingLedger {
        outcomes = List.copyOf(outcomes);
    }

    /**
     * Not thread-safe; the visit count is kept apart from the outcomes, so it may differ from the
     * number of outcomes noted.
     */
    public static final class Builder {

        private int iterated;
        private final List<BindingOutcome> outcomes = new ArrayList<>();

        public void visited() {
            iterated++;
        }

        public void note(BindingOutcome outcome) {
            outcomes.add(outcome);
        }

        public BindingLedger build() {
            return new BindingLedger(iterated, outcomes);
        }
    }
}
