/*
 * An immutable variable record used by class variables, dataset variables and analysis variable
 * sets; the Lombok builder lets callers set only some components and leaves the rest null.
 */
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/** A class, dataset or analysis variable; the register builds added ones component by component. */
@Builder
public record StoredVariable(@Nullable String name, @Nullable String label, @Nullable String ordinal,
        @Nullable String core, @Nullable String role, @Nullable String simpleDatatype, @Nullable String description,
        List<String> valueList, @Nullable String describedValueDomain, List<String> codelistSubmissionValues,
        @Nullable String roleDescription, @Nullable String definition, @Nullable String notes,
        @Nullable String examples, @Nullable String usageRestrictions, @Nullable String variableCcode,
        List<String> codelistIds) {
    /**
     * A builder that never sets a list passes null here, and each of the three lists then becomes
     * empty, so a built variable never carries a null list.
     */
    public StoredVariable {
        valueList = StoredLists.of(valueList);
        codelistSubmissionValues = StoredLists.of(codelistSubmissionValues);
        codelistIds = StoredLists.of(codelistIds);
    }
}
