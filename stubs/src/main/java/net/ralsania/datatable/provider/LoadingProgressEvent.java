// Stand-in for the data-table browser's progress events (outside code; see README.md).
package net.ralsania.datatable.provider;

/** A step of a long task: what happened, how much of how much is done, and a position of the host's. */
public record LoadingProgressEvent(EventType type, int done, int total, int position, int extra) {

    public enum EventType {
        LOADING_STARTED, ROW_LOADED
    }
}
