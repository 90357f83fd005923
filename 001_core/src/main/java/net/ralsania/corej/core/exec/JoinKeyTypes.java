package net.ralsania.corej.core.exec;

import java.util.List;
import java.util.Objects;

import net.ralsania.corej.core.model.MatchDataset;

/**
 * Which keyed Match_Datasets entries join as typed joins. A typed join checks its key types and yields a row per
 * matching record; an entry reading a supplemental or relationship dataset is a lookup instead, one row per record.
 */
public final class JoinKeyTypes {

    /** The pointer column, text by definition, whose partner is commonly a numeric sequence number. */
    private static final String IDVARVAL = "IDVARVAL";

    private JoinKeyTypes() {
    }

    /** Whether the entry is a typed join: a keyed entry of a dataset that has supplemental data of its own. */
    public static boolean governedByKeyTypeCheck(MatchDataset aEntry) {
        // requireNonNull throws NullPointerException for a keyed entry that has no name.
        return MergedEvaluation.servedAsKeyedPart(aEntry)
                && !DatasetIdentity.hasNoSupplemental(Objects.requireNonNull(aEntry.getName()));
    }

    /**
     * Whether a typed join skips the key-type check: a key pairing IDVARVAL with a column, whose text values are
     * matched against the column's values as pointers.
     */
    public static boolean excludedFromKeyTypeCheck(MatchDataset aEntry) {
        // Null left keys count as none. The right keys are read without a null check.
        List<String> left = aEntry.getKeys() == null ? List.of() : aEntry.getKeys();
        // IDVARVAL on either side matches in any letter case, and a single occurrence exempts the
        // whole entry.
        return left.stream().anyMatch(IDVARVAL::equalsIgnoreCase)
                || aEntry.getRightKeys().stream().anyMatch(IDVARVAL::equalsIgnoreCase);
    }
}
