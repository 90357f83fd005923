package net.ralsania.corej.core.metadata.pickle;

import java.nio.file.Path;

/**
 * A seed's settings.
 *
 * @param targetDir         the metadata cache directory the store is written into
 * @param apiUrl            the CDISC Library API the cache stands in for, recorded in the manifest
 * @param overwriteExisting whether entries already in the store are replaced
 * @param dryRun            read and check everything, create and write nothing
 */
public record SeedOptions(PickleSource source, Path targetDir, String apiUrl, boolean overwriteExisting,
        boolean dryRun) {

    /**
     * Nothing is checked here or in build(); a null source, folder or URL reaches the record as
     * given.
     */
    public static Builder builder(PickleSource aSource, Path aTargetDir, String aApiUrl) {
        return new Builder(aSource, aTargetDir, aApiUrl);
    }

    /** The three required settings up front; the switches default to false. */
    public static final class Builder {

        private final PickleSource source;
        private final Path targetDir;
        private final String apiUrl;
        /**
         * Both switches stay false unless their setter is called.
         */
        private boolean overwriteExisting;
        private boolean dryRun;

        private Builder(PickleSource aSource, Path aTargetDir, String aApiUrl) {
            source = aSource;
            targetDir = aTargetDir;
            apiUrl = aApiUrl;
        }

        public Builder overwriteExisting(boolean aOverwriteExisting) {
            overwriteExisting = aOverwriteExisting;
            return this;
        }

        public Builder dryRun(boolean aDryRun) {
            dryRun = aDryRun;
            return this;
        }

        public SeedOptions build() {
            return new SeedOptions(source, targetDir, apiUrl, overwriteExisting, dryRun);
        }
    }
}
