package net.ralsania.corej.core.exec.group;

import net.ralsania.datatable.values.GroupKeyPolicy;

/** One group-by key column: hash, equality and blankness per row. */
public interface KeyColumn {

    /** The hash of this column's identity at {@code row}. */
    int hash(int row);

    /** Whether the identities at {@code a} and {@code b} are equal. */
    boolean same(int a, int b);

    /** Whether the key at {@code row} is blank under the given policy. */
    boolean blank(int row, GroupKeyPolicy policy);
}
