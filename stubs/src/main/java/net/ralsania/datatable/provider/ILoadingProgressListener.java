// Stand-in for the data-table browser's progress events (outside code; see README.md).
package net.ralsania.datatable.provider;

/** Told of a long task's progress; a non-zero answer asks the task to stop. */
@FunctionalInterface
public interface ILoadingProgressListener {

    int progressUpdate(LoadingProgressEvent aEvent);
}
