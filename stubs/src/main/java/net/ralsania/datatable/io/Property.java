// Stand-in for the data-table browser's property-dialog model (outside code; see README.md).
package net.ralsania.datatable.io;

import java.util.List;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * One field of a property dialog. Immutable, and used as a map key by the dialog's value map. A field whose
 * {@code dependsOn} names another is enabled while that field's value fully matches {@code enabledWhenPattern}; a
 * {@code dynamicResolverKey} names the live choice list the host asks for.
 */
@With
@Builder(toBuilder = true)
public record Property(String name, String description, PropertyType type, @Nullable String defaultValue,
        @Nullable List<String> allowedValues, boolean editable, @Nullable String section, @Nullable String dependsOn,
        @Nullable String enabledWhenPattern, @Nullable String dynamicResolverKey, boolean ordered,
        @Nullable Long minimum, @Nullable Long maximum) {

    private static Property of(String aName, String aDescription, PropertyType aType, @Nullable String aDefault,
            @Nullable List<String> aAllowed) {
        return builder().name(aName).description(aDescription).type(aType).defaultValue(aDefault)
                .allowedValues(aAllowed).editable(true).build();
    }

    public static Property forString(String aName, String aDescription, @Nullable String aDefault) {
        return of(aName, aDescription, PropertyType.STRING, aDefault, null);
    }

    public static Property forFile(String aName, String aDescription, @Nullable String aDefault) {
        return of(aName, aDescription, PropertyType.FILE, aDefault, null);
    }

    public static Property forFiles(String aName, String aDescription, @Nullable String aDefault) {
        return of(aName, aDescription, PropertyType.FILES, aDefault, null);
    }

    public static Property forDirectory(String aName, String aDescription, @Nullable String aDefault) {
        return of(aName, aDescription, PropertyType.DIRECTORY, aDefault, null);
    }

    /** An integer field; the default is kept as its decimal text. */
    public static Property forInteger(String aName, String aDescription, long aDefault) {
        return of(aName, aDescription, PropertyType.INTEGER, Long.toString(aDefault), null);
    }

    public static Property forInteger(String aName, String aDescription, long aDefault, long aMin, long aMax) {
        return forInteger(aName, aDescription, aDefault).withMinimum(aMin).withMaximum(aMax);
    }

    /** Any number of the allowed values. */
    public static Property forAnyOf(String aName, String aDescription, @Nullable String aDefault,
            List<String> aAllowed) {
        return of(aName, aDescription, PropertyType.ANY_OF, aDefault, List.copyOf(aAllowed));
    }

    /** Exactly one of the allowed values. */
    public static Property forOneOf(String aName, String aDescription, @Nullable String aDefault,
            List<String> aAllowed) {
        return of(aName, aDescription, PropertyType.ONE_OF, aDefault, List.copyOf(aAllowed));
    }

    /** Some of a live choice list, or all of it when the value is empty. */
    public static Property forSomeOrAllOff(String aName, String aDescription, @Nullable String aDefault,
            String aResolverKey) {
        return of(aName, aDescription, PropertyType.SOME_OR_ALL_OF, aDefault, null).withDynamicResolverKey(aResolverKey);
    }
}
