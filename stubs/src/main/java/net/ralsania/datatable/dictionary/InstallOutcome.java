// Stand-in for the data-table browser's dictionary model (outside code; see README.md).
package net.ralsania.datatable.dictionary;

import org.jspecify.annotations.Nullable;

/** How the install of one dictionary type ended. */
public record InstallOutcome(String type, @Nullable String version, Status status, @Nullable String message) {

    public static InstallOutcome skipped(String aType, String aReason) {
        return new InstallOutcome(aType, null, Status.SKIPPED, aReason);
    }

    public static InstallOutcome failed(String aType, String aReason) {
        return new InstallOutcome(aType, null, Status.FAILED, aReason);
    }
}
