package net.ralsania.corej.core.exec;

import net.ralsania.datatable.merge.MergeException;

/** A Match_Datasets key element that is neither a column name nor a {@code {"Left": …, "Right": …}} pair. */
public final class MalformedSidedKeyException extends MergeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message names the entry and the bad key, and shows both accepted spellings so the rule
     * author can rewrite it.
     */
    public MalformedSidedKeyException(String aEntry, String aMalformedKey) {
        super("the Match_Datasets entry " + aEntry + " has the malformed key " + aMalformedKey
                + " — write a key as a column name, or as {\"Left\": \"COL\", \"Right\": \"COL\"} naming one column"
                + " on each side");
    }
}
