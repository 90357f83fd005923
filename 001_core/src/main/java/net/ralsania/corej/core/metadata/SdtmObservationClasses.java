package net.ralsania.corej.core.metadata;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Observation-class names in one spelling, whatever their source writes: the library's "Findings About", a
 * Define-XML's "FINDINGS ABOUT" and "FINDINGS_ABOUT" all read "FINDINGS ABOUT".
 */
public final class SdtmObservationClasses {

    /**
     * Underscores count as spaces, so FINDINGS_ABOUT and FINDINGS  ABOUT both become FINDINGS
     * ABOUT.
     */
    private static final Pattern SPACES = Pattern.compile("[\\s_]+");

    private SdtmObservationClasses() {
    }

    /**
     * Upper case, trimmed, underscores and whitespace runs as one space; hyphens are kept, so callers compare
     * "SPECIAL-PURPOSE" too. Null for a null or blank name.
     */
    public static @Nullable String normalise(@Nullable String aRawClass) {
        if (aRawClass == null || aRawClass.isBlank()) {
            return null;
        }
        // The name is stripped before collapsing, so leading or trailing blanks or underscores
        // never become an edge space. Locale.ROOT keeps the upper-casing independent of the
        // platform language.
        return SPACES.matcher(aRawClass.strip()).replaceAll(" ").toUpperCase(Locale.ROOT);
    }
}
