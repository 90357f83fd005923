package net.ralsania.corej.core.exec;

import java.util.regex.Pattern;

/**
 * An entry of a rule's variable lists ({@code Requirements.Variables}): a column name, optionally tagged with the
 * type it must have, written {@code NAME:type} ({@code AESEQ:number}).
 */
public final class ScopeVariableEntry {

    /** A trailing {@code :word} type tag. */
    private static final Pattern TYPE_TAG = Pattern.compile("\\s*:\\s*[A-Za-z]+\\s*$");

    private ScopeVariableEntry() {
    }

    /** The entry's column name, without its type tag. */
    public static String withoutTypeTag(String aEntry) {
        // Only a final tag made of letters is removed, so "AESEQ:number" gives "AESEQ". "A:1" and
        // names without a tag come back unchanged.
        return TYPE_TAG.matcher(aEntry).replaceFirst("");
    }
}
