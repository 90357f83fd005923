// Stand-in for the data-table browser's metadata-cache model (outside code; see README.md).
package net.ralsania.datatable.metadatacache;

import java.util.List;

/** How a seeding ended: completed with a summary and warnings, or aborted before anything was written. */
public record SeedOutcome(boolean completed, String summary, List<String> warnings) {

    public static SeedOutcome abortedBeforeWrite() {
        return new SeedOutcome(false, "aborted before anything was written", List.of());
    }

    public static SeedOutcome completed(String aSummary, List<String> aWarnings) {
        return new SeedOutcome(true, aSummary, List.copyOf(aWarnings));
    }
}
