// Stand-in for the data-table browser's metadata API (outside code; see README.md).
package net.ralsania.datatable.metadata;

/** A codelist of the browser's metadata model; the engine names the type only. */
public interface ICodeList {
}
