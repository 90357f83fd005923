// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

/** A merge the layer refuses to build; the message says why, for the user. */
public class MergeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MergeException(String aMessage) {
        super(aMessage);
    }
}
