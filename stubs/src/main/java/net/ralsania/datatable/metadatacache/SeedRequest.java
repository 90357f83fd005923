// Stand-in for the data-table browser's metadata-cache model (outside code; see README.md).
package net.ralsania.datatable.metadatacache;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Seed the cache in the target from a local pickle folder, or from the archive at a ref. */
public record SeedRequest(Path targetDir, @Nullable Path localSourceDir, @Nullable String ref, boolean dryRun,
        boolean overwriteExisting) {
}
