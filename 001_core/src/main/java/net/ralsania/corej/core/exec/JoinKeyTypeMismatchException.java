package net.ralsania.corej.core.exec;

import net.ralsania.datatable.merge.MergeException;

/** A join key whose two sides are a Numeric and a Character column, which never match each other. */
public final class JoinKeyTypeMismatchException extends MergeException {

    private static final long serialVersionUID = 1L;

    public JoinKeyTypeMismatchException(String aEntry, String aKey, String aRightKey, String aLeftKind,
            String aRightKind) {
        // The message names each side of the key with its kind, for example "AESEQ (Numeric)".
        super(message(aEntry, aKey + " (" + aLeftKind + ")", aRightKey + " (" + aRightKind + ")"));
    }

    /** A qualified key, read on the earlier entry {@code aQualifier}. */
    public JoinKeyTypeMismatchException(String aEntry, String aKey, String aQualifier, String aRightKey,
            String aLeftKind, String aRightKind) {
        // aKey must start with aQualifier and one separator character, or substring throws. For
        // example, "AE.AESEQ" with qualifier "AE" reads as "AESEQ of AE".
        super(message(aEntry, aKey + " (" + aKey.substring(aQualifier.length() + 1) + " of " + aQualifier + ", "
                + aLeftKind + ")", aRightKey + " (" + aRightKind + ")"));
    }

    private static String message(String aEntry, String aLeft, String aRight) {
        return "the Match_Datasets entry " + aEntry + " joins " + aLeft + " to " + aRight
                + ": a Numeric and a Character key never match — correct the column types or declare"
                + " Join_Keys_As_String: true to compare the keys as text";
    }
}
