// Stand-in for the data-table browser's dictionary model (outside code; see README.md).
package net.ralsania.datatable.dictionary;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Install one dictionary type, from a local distribution when a path is given. */
public record InstallRequest(String type, @Nullable Path localPath) {
}
