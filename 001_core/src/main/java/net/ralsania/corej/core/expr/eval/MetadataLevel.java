package net.ralsania.corej.core.expr.eval;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Where metadata is read from, in cascade order: the data itself, the study's Define-XML, the standard's library.
 */
public enum MetadataLevel {
    DATA, DEFINE, LIBRARY;

    /** The level a text names in any letter case, null when it names none. */
    public static @Nullable MetadataLevel tryParse(@Nullable String aText) {
        if (aText == null) {
            return null;
        }
        for (MetadataLevel level : values()) {
            // The text is stripped and upper-cased before comparing, so " define " parses as
            // DEFINE and a blank text parses as none.
            if (level.name().equals(aText.strip().toUpperCase(Locale.ROOT))) {
                return level;
            }
        }
        return null;
    }
}
