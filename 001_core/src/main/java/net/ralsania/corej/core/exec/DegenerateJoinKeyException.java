package net.ralsania.corej.core.exec;

import java.util.List;

import net.ralsania.datatable.merge.MergeException;

/** A Match_Datasets entry none of whose keys is a column of both sides: the join would pair every record. */
public final class DegenerateJoinKeyException extends MergeException {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are listed in the order given. As a MergeException, it is caught with the other merge
     * faults.
     */
    public DegenerateJoinKeyException(String aEntry, List<String> aKeys) {
        super("no key of the Match_Datasets entry " + aEntry + " (" + String.join(", ", aKeys)
                + ") is a column of both datasets, so the join would pair every record with every record"
                + " — name a key both datasets carry");
    }
}
