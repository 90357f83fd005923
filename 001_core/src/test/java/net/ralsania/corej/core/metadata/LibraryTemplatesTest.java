/*
 * Resolves numbered column names against library entries whose names hold placeholder letters,
 * returning the entry's attributes with the placeholder filled in.
 */
package net.ralsania.corej.core.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LibraryTemplatesTest {

    @Test
    void aNumberedColumnResolvesThroughItsPublishedTemplate() {
        LibraryTemplates.Candidates candidates = new LibraryTemplates.Candidates(List.of(
                new LibraryTemplates.Entry("TRTxxP", Map.of("label", "Planned Treatment for Period xx")),
                new LibraryTemplates.Entry("CRITy", Map.of("label", "Analysis Criterion y"))), List.of(), List.of());
        // trt01p matches TRTxxP regardless of case, and 01 fills xx in the label.
        assertEquals("Planned Treatment for Period 01", LibraryTemplates.resolve("trt01p", candidates).get("label"));
        // The value under LABEL_TEMPLATE_KEY fills y with 12 and ends with an ellipsis.
        assertEquals("Analysis Criterion 12 ...",
                LibraryTemplates.resolve("CRIT12", candidates).get(LibraryTemplates.LABEL_TEMPLATE_KEY));
    }
}
