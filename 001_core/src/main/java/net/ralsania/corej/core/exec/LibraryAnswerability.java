package net.ralsania.corej.core.exec;

import org.jspecify.annotations.Nullable;

/**
 * Decides whether a rule bound to a metadata provider may run against the compiled library.
 * A system property opts into answering from the define version when the library is unavailable.
 */
public final class LibraryAnswerability {

    /** The system property enabling the degraded define fall-back. */
    public static final String DEGRADED_DEFINE_FALLBACK_PROPERTY = "corej.degradedDefineFallback";

    private LibraryAnswerability() {
    }

    /**
     * Whether the degraded define fall-back property is set; read live on every call.
     */
    public static boolean defineFallbackPreference() {
        // Boolean.getBoolean is true only when the property's value equals "true" ignoring case.
        return Boolean.getBoolean(DEGRADED_DEFINE_FALLBACK_PROPERTY);
    }

    /**
     * Whether a rule with this provider may run: false without a provider; true when the library
     * is available, or when the fall-back is on and the provider has a define version.
     */
    public static boolean libraryAnswerable(@Nullable MetadataProvider provider) {
        if (provider == null) {
            return false; // no provider: not answerable
        }
        // With the library available the define version is not consulted; the property only
        // matters when it is unavailable.
        return !provider.isLibraryUnavailable()
            || (defineFallbackPreference() && provider.getDefineVersion() != null);
    }
}
