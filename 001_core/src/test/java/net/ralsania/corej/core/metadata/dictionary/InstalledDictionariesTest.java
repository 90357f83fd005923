/*
 * Writes a gzip-compressed converted dictionary into a temporary store, binds versions through
 * selected-versions.json and the map passed to open, then queries codes, texts, levels and parents
 * and the reasons given for dictionaries that cannot be used.
 */
package net.ralsania.corej.core.metadata.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstalledDictionariesTest {

    @Test
    void readsTheBoundVersionAndTellsWhatIsNotInstalled(@TempDir Path store) throws IOException {
        Path dir = Files.createDirectories(store.resolve("meddra/27.0"));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("meddra.json.gz")))) {
            new ConvertedDictionary("meddra", "27.0", List.of("PT", "LLT"), List.of(
                    new ConvertedDictionary.Term("10019211", "Headache", "PT", List.of()),
                    new ConvertedDictionary.Term("10019198", "Head pain", "LLT", List.of("10019211")))).write(out);
        }
        // The file binds meddra to 27.0; whodrug is bound only through the map, and its files are
        // absent.
        Files.writeString(store.resolve("selected-versions.json"), "{\"MedDRA\": \"27.0\"}");
        InstalledDictionaries dictionaries = InstalledDictionaries.open(store, Map.of("whodrug", "2024-03-01"));

        // The name lookup ignores case, as does the level in hasCode below.
        InstalledDictionaries.Dictionary meddra = dictionaries.dictionary("MEDDRA");
        assertTrue(meddra.hasCode("10019211", "pt"));
        // head PAIN matches the LLT Head pain with no level given.
        assertTrue(meddra.hasText("head PAIN", null, false));
        assertTrue(meddra.hasCodeAndText("10019211", "HEADACHE", "PT", false));
        // The LLT's parent list holds the PT code.
        assertTrue(meddra.hasParent("10019198", "LLT", "10019211"));
        assertEquals("Head pain", meddra.decode("10019198", null));

        // A bound but missing dictionary gives null and a not-installed reason, while one with no
        // bound version gets a different reason.
        assertNull(dictionaries.dictionary("whodrug"));
        assertTrue(dictionaries.notInstalledReason("whodrug").contains("not installed"));
        assertTrue(dictionaries.notInstalledReason("loinc").startsWith("No loinc version"));
        assertThrows(IOException.class, () -> InstalledDictionaries.open(store.resolve("missing"), Map.of()));
    }
}
