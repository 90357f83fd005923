/*
 * Normalises store text fields, decoding HTML character references and treating line breaks
 * differently in short fields such as label and long ones such as definition, and reports each
 * kind of change.
 */
package net.ralsania.corej.core.metadata.store.seed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import net.ralsania.corej.core.metadata.store.seed.StoreTextNormaliser.Kind;

import org.junit.jupiter.api.Test;

class StoreTextNormaliserTest {

    @Test
    void shortFieldsCollapseBreaksAfterEntitiesDecode() {
        // The literal backslash-n and the numeric break collapse with their surrounding spaces
        // into one space.
        var result = StoreTextNormaliser.normalise("label", "Visit &amp; \\n  Date&#10;Time");
        assertEquals("Visit & Date Time", result.value());
        assertEquals(Set.of(Kind.HTML_ENTITY, Kind.SHORT_FIELD_NEWLINE), result.kinds());
    }

    @Test
    void longFieldsTurnLiteralBreaksIntoLineBreaks() {
        var result = StoreTextNormaliser.normalise("definition", "one \\n two\\n");
        assertEquals("one\ntwo", result.value());
        assertEquals(Set.of(Kind.LITERAL_NEWLINE), result.kinds());
    }

    @Test
    void unknownAndInvalidReferencesStayVerbatim() {
        // An unknown name and a surrogate code point stay as written, and decoding runs once, so
        // the escaped ampersand leaves lt text.
        assertEquals("&foo; &#xD800; &lt; $", StoreTextNormaliser.decodeEntities("&foo; &#xD800; &amp;lt; &#36;"));
        assertEquals(Set.of(), StoreTextNormaliser.normalise("name", "plain").kinds());
    }
}
