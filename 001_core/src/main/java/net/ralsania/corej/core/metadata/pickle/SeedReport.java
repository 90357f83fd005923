package net.ralsania.corej.core.metadata.pickle;

import java.util.List;

/**
 * What a seed did.
 *
 * @param summary  one line of counts
 * @param warnings one line per problem found on the way (stale or unreached errata, footnote markers, pickles
 *                 that could not be read)
 */
public record SeedReport(String summary, List<String> warnings) {
    public SeedReport {
        // The copy means later changes to the caller's list do not show; a null list or element
        // throws.
        warnings = List.copyOf(warnings);
    }
}
