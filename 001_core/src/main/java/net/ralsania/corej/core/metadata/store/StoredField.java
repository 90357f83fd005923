package net.ralsania.corej.core.metadata.store;

import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/** A CDASH field of a domain, a scenario or a class's model; the register builds added ones by component. */
@Builder
public record StoredField(@Nullable String name, @Nullable String label, @Nullable String ordinal,
        @Nullable String core, @Nullable String definition, @Nullable String simpleDatatype,
        List<String> codelistSubmissionValues, @Nullable String completionInstructions,
        @Nullable String implementationNotes, @Nullable String mappingInstructions, @Nullable String prompt,
        @Nullable String questionText, @Nullable String domainSpecific, List<String> codelistIds) {
    /**
     * A builder that never sets a list passes null here, and it comes out empty, so builders need
     * only set what they carry.
     */
    public StoredField {
        codelistSubmissionValues = StoredLists.of(codelistSubmissionValues);
        codelistIds = StoredLists.of(codelistIds);
    }
}
