package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.ralsania.corej.core.metadata.dictionary.ConvertedDictionary.Term;

/**
 * MED-RT from the XML file of its release ({@code Core_MEDRT_<yyyy.MM.dd>_XML.xml}, in
 * {@code Core_MEDRT_XML.zip}): each top-level {@code <concept>} gives a term from its {@code <code>}
 * and {@code <name>}; each top-level {@code <association>} named {@code Parent Of} puts the concept
 * of its {@code <to_code>} under the one of its {@code <from_code>}. The release is the date in the
 * file name.
 */
public final class MedRtConverter implements DictionaryConverter {

    /**
     * Associations are matched against this name ignoring case.
     */
    private static final String PARENT_OF = "Parent Of";

    @Override
    public String type() {
        return "medrt";
    }

    @Override
    public ConvertedDictionary convert(Path aRoot, String aName) throws IOException {
        Path xml = DistributionFiles.require(aRoot, ".*medrt.*_xml\\.xml", "MED-RT XML file (Core_MEDRT_<date>_XML.xml"
                + " of the Core_MEDRT_XML.zip release)");
        // The release date comes from the file name first, then from the given name.
        String version = DistributionFiles.isoDate(List.of(String.valueOf(xml.getFileName()), aName));
        if (version == null) {
            throw new IOException(xml + " carries no release date in its name (such as Core_MEDRT_2025.01.06_XML.xml)."
                    + " Use the release file as it was published.");
        }
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, List<String>> parents = new HashMap<>();
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // With DTDs and external entities off, the parser never fetches or expands anything
        // outside the release file.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try (InputStream in = Files.newInputStream(xml)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            // Only the direct children of a top-level record count: a concept's <property> and
            // <synonym> elements have <name> children of their own.
            Map<String, String> fields = new HashMap<>();
            StringBuilder text = new StringBuilder();
            // Depth counts open elements: the root is 1, top-level records are 2, and their direct
            // children are 3.
            int depth = 0;
            while (reader.hasNext()) {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT -> {
                        depth++;
                        // The text is reset at every start tag, so at a depth-3 end tag it holds
                        // only that child's own text.
                        text.setLength(0);
                        if (depth == 2) {
                            // A new top-level record starts with no fields from the one before.
                            fields.clear();
                        }
                    }
                    case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> text.append(reader.getText());
                    case XMLStreamConstants.END_ELEMENT -> {
                        if (depth == 3) {
                            // A repeated direct child keeps its first value.
                            fields.putIfAbsent(reader.getLocalName(), text.toString().strip());
                        } else if (depth == 2) {
                            record(reader, xml, fields, names, parents);
                        }
                        // Depth drops only after the checks, so they see the depth of the element
                        // being closed.
                        depth--;
                    }
                    default -> {
                        // Comments, processing instructions and whitespace outside records carry nothing.
                    }
                }
            }
        } catch (XMLStreamException ex) {
            throw new IOException(xml + " is not readable MED-RT XML: " + ex.getMessage()
                    + ". Download the release again.", ex);
        }
        DistributionFiles.requireRows(names.size(), xml);
        List<Term> terms = new ArrayList<>();
        names.forEach((code, name) -> terms.add(new Term(code, name, null,
                // Associations also reach concepts of other namespaces that are not terms here.
                parents.getOrDefault(code, List.of()).stream().filter(names::containsKey).toList())));
        return new ConvertedDictionary(type(), version, List.of(), terms);
    }

    private static void record(XMLStreamReader aReader, Path aXml, Map<String, String> aFields,
            Map<String, String> aNames, Map<String, List<String>> aParents) throws IOException {
        String code = aFields.getOrDefault("code", "");
        String name = aFields.getOrDefault("name", "");
        if ("concept".equals(aReader.getLocalName())) {
            if (code.isEmpty() || name.isEmpty()) {
                throw DistributionFiles.malformed(aXml, aReader.getLocation().getLineNumber(),
                        "expected a <concept> with a <code> and a <name>");
            }
            // A concept code seen twice keeps its first name.
            aNames.putIfAbsent(code, name);
        } else if ("association".equals(aReader.getLocalName()) && PARENT_OF.equalsIgnoreCase(name)) {
            // A missing <to_code> or <from_code> becomes "". Concepts need a non-empty code, so ""
            // never names a term, and the filter on the parents drops it.
            aParents.computeIfAbsent(aFields.getOrDefault("to_code", ""), k -> new ArrayList<>())
                    .add(aFields.getOrDefault("from_code", ""));
        }
    }
}
