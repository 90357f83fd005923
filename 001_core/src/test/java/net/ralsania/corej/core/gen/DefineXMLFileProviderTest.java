/*
 * Opens Define-XML files through DefineXMLFileProvider.open and checks the presence it reports for
 * no file, a malformed file and a valid one, then reads variables, codelist terms and class
 * declarations of a small FA dataset directly and through a CombinedMetadataProvider that has no
 * library.
 */
package net.ralsania.corej.core.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.exec.CombinedMetadataProvider;
import net.ralsania.corej.core.exec.DefinePresence;
import net.ralsania.corej.core.exec.LibraryAnswerability;
import net.ralsania.corej.core.exec.LibraryMetadataProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefineXMLFileProviderTest {

    /**
     * FASEV is FA's only item, with key sequence 1 and codelist CL holding MILD, whose decode text
     * spans a line break.
     */
    private static final String DEFINE = """
            <ODM xmlns="http://www.cdisc.org/ns/odm/v1.3" xmlns:def="http://www.cdisc.org/ns/def/v2.1"><Study OID="S">
            <MetaDataVersion OID="M" Name="M" def:DefineVersion="2.1.0">
            <ItemGroupDef OID="G" Name="FA" Domain="FA"><ItemRef ItemOID="I" Mandatory="No" KeySequence="1"/>
             <def:Class Name="FINDINGS ABOUT"><def:SubClass Name="CLINICAL EVENTS"/></def:Class></ItemGroupDef>
            <ItemDef OID="I" Name="FASEV" DataType="text"><CodeListRef CodeListOID="CL"/></ItemDef>
            <CodeList OID="CL" Name="Severity"><CodeListItem CodedValue="MILD"><Decode><TranslatedText>Mild
             </TranslatedText></Decode></CodeListItem></CodeList>
            </MetaDataVersion></Study></ODM>""";

    @Test
    void presenceFollowsTheFileAndItsParse(@TempDir Path dir) throws IOException {
        // A null path gives ABSENT.
        assertEquals(DefinePresence.ABSENT, DefineXMLFileProvider.open(null).presence());
        DefineXMLFileProvider.Opened broken = DefineXMLFileProvider.open(Files.writeString(dir.resolve("b"), "<O>"));
        // A malformed file reports UNPARSEABLE and yields no provider.
        assertEquals(List.of(DefinePresence.UNPARSEABLE, false), List.of(broken.presence(), broken.provider() != null));
        assertEquals(DefinePresence.PARSED,
                DefineXMLFileProvider.open(Files.writeString(dir.resolve("d"), DEFINE)).presence());
    }

    @Test
    void answersVariablesCodelistTermsAndDeclarations(@TempDir Path dir) throws IOException {
        DefineXMLFileProvider define = DefineXMLFileProvider.open(Files.writeString(dir.resolve("d"), DEFINE))
                .provider();
        // The lower-case name still finds FA, so dataset lookup ignores case.
        Map<String, String> fasev = define.getVariables("fa").getFirst();
        // key_sequence comes from the ItemRef's KeySequence attribute.
        assertEquals(List.of("FASEV", "CL", "1"), List.of(fasev.get("name"), fasev.get("codelist"),
                fasev.get("key_sequence")));
        // The decode has lost the line break and indentation of its TranslatedText, so it is
        // trimmed.
        assertEquals(List.of(Map.of("variable", "FASEV", "codelist", "CL", "codelist_name", "Severity",
                "coded_value", "MILD", "decode", "Mild")), define.getCodelistTerms("FA"));
        assertEquals(List.of("CLINICAL EVENTS"), define.getDeclaredSubClasses("FA"));

        // A cache without a metadata store: the library is unavailable, the Define-XML still answers.
        var combined = new CombinedMetadataProvider(LibraryMetadataProvider.load(dir, List.of("standards/x/1"),
                List.of()), define, "2.0");
        // The temporary directory holds no metadata store, so the library cannot load.
        assertTrue(combined.isLibraryUnavailable());
        assertFalse(LibraryAnswerability.libraryAnswerable(combined));
        // The file's def:DefineVersion is returned, not the 2.0 passed to the constructor.
        assertEquals("2.1.0", combined.getDefineVersion());
        // The class name comes from def:Class, without its subclass.
        assertEquals("FINDINGS ABOUT", combined.getDeclaredDatasetClass("FA"));
        // Key variables come from KeySequence on the ItemRefs.
        assertEquals(List.of("FASEV"), combined.getKeyVariables("FA"));
    }
}
