// Stand-in for the Define-XML model library (outside code; see README.md).
package net.ralsania.cdisc.define;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The {@code MetaDataVersion} of a Define-XML 2.0 or 2.1 document: the standard and Define-XML version, the
 * standards and CT packages declared, the datasets with their variables, and the codelists. The namespace-aware
 * DOM stays available, each element carrying the line and column where its start tag ends.
 */
public final class MetaDataVersion {

    public static final String ODM_NS = "http://www.cdisc.org/ns/odm/v1.3";

    private static final String LINE = "line";
    private static final String COLUMN = "column";

    /** A {@code def:Standard}; {@code type} is IG or CT. */
    public record Standard(String oid, String name, String type, @Nullable String publishingSet, String version) {

        /** The CT package id, e.g. {@code sdtmct-2024-09-27} for publishing set SDTM, version 2024-09-27. */
        public String packageId() {
            return (publishingSet == null ? name : publishingSet).toLowerCase(Locale.ROOT) + "ct-" + version;
        }
    }

    /** An {@code ItemDef} as an {@code ItemGroupDef} refers to it, with the ref's mandatory, order, key and role. */
    public record Item(String oid, String name, @Nullable String label, @Nullable String dataType,
            @Nullable Integer length, boolean mandatory, @Nullable String codeListOid, @Nullable String origin,
            @Nullable Integer order, @Nullable Integer keySequence, @Nullable String role) {
    }

    /** An {@code ItemGroupDef} (a dataset) and its variables in document order. */
    public record ItemGroup(String oid, String name, @Nullable String label, @Nullable String className,
            @Nullable String domain, @Nullable String structure, List<Item> items) {

        /** The key variables in key-sequence order. */
        public List<String> keyVariables() {
            return items.stream().filter(i -> i.keySequence() != null)
                    .sorted(Comparator.comparing(Item::keySequence)).map(Item::name).toList();
        }
    }

    public record Term(String codedValue, @Nullable String decode) {
    }

    /** A {@code CodeList}: its terms, or the external dictionary and version it names. */
    public record CodeList(String oid, String name, @Nullable String dataType, List<Term> terms,
            @Nullable String dictionary, @Nullable String dictionaryVersion) {
    }

    private final Document document;
    private final @Nullable String defNamespace;
    private final Element element;
    private final List<Standard> standards = new ArrayList<>();
    private final List<ItemGroup> itemGroups = new ArrayList<>();
    private final Map<String, CodeList> codeLists = new LinkedHashMap<>();

    private MetaDataVersion(Document aDocument, @Nullable String aDefNamespace) throws IOException {
        document = aDocument;
        defNamespace = aDefNamespace;
        element = descendants(aDocument, "MetaDataVersion").stream().findFirst()
                .orElseThrow(() -> new IOException("Not a Define-XML document: it has no MetaDataVersion element."));
        for (Element std : descendants(element, "Standard")) {
            standards.add(new Standard(attr(std, "OID"), attr(std, "Name"), attr(std, "Type"),
                    attrOrNull(std, "PublishingSet"), attr(std, "Version")));
        }
        for (Element cl : children(element, "CodeList")) {
            List<Term> terms = new ArrayList<>();
            for (Node item = cl.getFirstChild(); item != null; item = item.getNextSibling()) {
                if (item instanceof Element e && ("CodeListItem".equals(e.getLocalName())
                        || "EnumeratedItem".equals(e.getLocalName()))) {
                    Element decode = children(e, "Decode").stream().findFirst().orElse(null);
                    terms.add(new Term(attr(e, "CodedValue"), decode == null ? null : translatedText(decode)));
                }
            }
            Element ext = children(cl, "ExternalCodeList").stream().findFirst().orElse(null);
            codeLists.put(attr(cl, "OID"), new CodeList(attr(cl, "OID"), attr(cl, "Name"), attrOrNull(cl, "DataType"),
                    List.copyOf(terms), ext == null ? null : attrOrNull(ext, "Dictionary"),
                    ext == null ? null : attrOrNull(ext, "Version")));
        }
        Map<String, Element> itemDefs = new HashMap<>();
        children(element, "ItemDef").forEach(d -> itemDefs.put(attr(d, "OID"), d));
        for (Element group : children(element, "ItemGroupDef")) {
            List<Item> items = new ArrayList<>();
            for (Element ref : children(group, "ItemRef")) {
                Element def = itemDefs.get(attr(ref, "ItemOID"));
                if (def == null) {
                    // A ref to an undefined item is a fault the conformance check reports; the model skips it.
                    continue;
                }
                Element codeList = children(def, "CodeListRef").stream().findFirst().orElse(null);
                Element origin = children(def, "Origin").stream().findFirst().orElse(null);
                items.add(new Item(attr(def, "OID"), attr(def, "Name"), translatedText(def),
                        attrOrNull(def, "DataType"), intOrNull(attrOrNull(def, "Length")),
                        "Yes".equals(attrOrNull(ref, "Mandatory")),
                        codeList == null ? null : attrOrNull(codeList, "CodeListOID"),
                        origin == null ? null : attrOrNull(origin, "Type"),
                        intOrNull(attrOrNull(ref, "OrderNumber")), intOrNull(attrOrNull(ref, "KeySequence")),
                        attrOrNull(ref, "Role")));
            }
            // Define-XML 2.0 gives the class as an attribute, 2.1 as a def:Class element.
            String className = attrOrNull(group, "Class");
            if (className == null) {
                className = children(group, "Class").stream().findFirst().map(c -> attrOrNull(c, "Name")).orElse(null);
            }
            itemGroups.add(new ItemGroup(attr(group, "OID"), attr(group, "Name"), translatedText(group), className,
                    attrOrNull(group, "Domain"), attrOrNull(group, "Structure"), List.copyOf(items)));
        }
    }

    /** Parses the document; a file that is not well-formed Define-XML is an IOException naming the line. */
    public static MetaDataVersion parse(Path aDefineXml) throws IOException {
        try (InputStream in = Files.newInputStream(aDefineXml)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            DomBuilder builder = new DomBuilder(
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
            factory.newSAXParser().parse(in, builder);
            return new MetaDataVersion(builder.document, builder.defNamespace);
        } catch (SAXParseException ex) {
            throw new IOException(aDefineXml + " is not well-formed XML (line " + ex.getLineNumber() + ", column "
                    + ex.getColumnNumber() + "): " + ex.getMessage(), ex);
        } catch (SAXException | ParserConfigurationException ex) {
            throw new IOException(aDefineXml + " could not be read as XML: " + ex.getMessage(), ex);
        }
    }

    /** The namespace-aware DOM of the whole document. */
    public Document getDocument() {
        return document;
    }

    /** The Define-XML namespace the document uses (2.0 or 2.1), null when it uses none. */
    public @Nullable String getDefNamespace() {
        return defNamespace;
    }

    /** {@code def:DefineVersion}, e.g. 2.0.0 or 2.1.0. */
    public @Nullable String getDefineVersion() {
        return attrOrNull(element, "DefineVersion");
    }

    /** The implementation guide: {@code def:StandardName} in 2.0, the first IG {@code def:Standard} in 2.1. */
    public @Nullable String getStandardName() {
        String name = attrOrNull(element, "StandardName");
        return name != null ? name : standards.stream().filter(s -> "IG".equals(s.type())).findFirst()
                .map(Standard::name).orElse(null);
    }

    public @Nullable String getStandardVersion() {
        String version = attrOrNull(element, "StandardVersion");
        return version != null ? version : standards.stream().filter(s -> "IG".equals(s.type())).findFirst()
                .map(Standard::version).orElse(null);
    }

    /** The {@code def:Standard}s declared (Define-XML 2.1). */
    public List<Standard> getStandards() {
        return List.copyOf(standards);
    }

    /** The declared controlled-terminology packages. */
    public List<Standard> getCtPackages() {
        return standards.stream().filter(s -> "CT".equals(s.type())).toList();
    }

    public List<ItemGroup> getItemGroups() {
        return List.copyOf(itemGroups);
    }

    /** The dataset of that name (any letter case), null when the document declares none. */
    public @Nullable ItemGroup getItemGroup(String aName) {
        return itemGroups.stream().filter(g -> g.name().equalsIgnoreCase(aName)).findFirst().orElse(null);
    }

    /** The codelists by OID, in document order. */
    public Map<String, CodeList> getCodeLists() {
        return Map.copyOf(codeLists);
    }

    /** The line of the node's element (an attribute's or text's owner), null for a node not from the parse. */
    public static @Nullable Integer lineOf(Node aNode) {
        Element owner = owner(aNode);
        return owner == null ? null : (Integer) owner.getUserData(LINE);
    }

    public static @Nullable Integer columnOf(Node aNode) {
        Element owner = owner(aNode);
        return owner == null ? null : (Integer) owner.getUserData(COLUMN);
    }

    private static @Nullable Element owner(Node aNode) {
        Node node = aNode instanceof Attr a ? a.getOwnerElement() : aNode;
        while (node != null && !(node instanceof Element)) {
            node = node.getParentNode();
        }
        return (Element) node;
    }

    private static List<Element> children(Element aParent, String aLocalName) {
        List<Element> result = new ArrayList<>();
        for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && aLocalName.equals(e.getLocalName())) {
                result.add(e);
            }
        }
        return result;
    }

    private static List<Element> descendants(Node aParent, String aLocalName) {
        NodeList nodes = aParent instanceof Document d ? d.getElementsByTagNameNS("*", aLocalName)
                : ((Element) aParent).getElementsByTagNameNS("*", aLocalName);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /** An attribute by local name, in no namespace or the def namespace (2.0 puts some there). */
    private static @Nullable String attrOrNull(Element aElement, String aLocalName) {
        NamedNodeMap attributes = aElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            if (aLocalName.equals(a.getLocalName())) {
                return a.getNodeValue();
            }
        }
        return null;
    }

    private static String attr(Element aElement, String aLocalName) {
        String value = attrOrNull(aElement, aLocalName);
        return value == null ? "" : value;
    }

    /** The first {@code Description/TranslatedText} (or a {@code Decode}'s TranslatedText), trimmed. */
    private static @Nullable String translatedText(Element aElement) {
        Element holder = "Decode".equals(aElement.getLocalName()) ? aElement
                : children(aElement, "Description").stream().findFirst().orElse(null);
        return holder == null ? null : children(holder, "TranslatedText").stream().findFirst()
                .map(t -> t.getTextContent().strip()).orElse(null);
    }

    private static @Nullable Integer intOrNull(@Nullable String aText) {
        try {
            return aText == null ? null : Integer.valueOf(aText.strip());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Builds the DOM from SAX events so each element can keep the locator's position. */
    private static final class DomBuilder extends DefaultHandler {

        private final Document document;
        private final Deque<Node> open = new ArrayDeque<>();
        private @Nullable Locator locator;
        private @Nullable String defNamespace;

        DomBuilder(Document aDocument) {
            document = aDocument;
            open.push(aDocument);
        }

        @Override
        public void setDocumentLocator(Locator aLocator) {
            locator = aLocator;
        }

        @Override
        public void startPrefixMapping(String aPrefix, String aUri) {
            if (aUri.startsWith("http://www.cdisc.org/ns/def/")) {
                defNamespace = aUri;
            }
        }

        @Override
        public void startElement(String aUri, String aLocalName, String aQName, Attributes aAttributes) {
            Element e = document.createElementNS(aUri.isEmpty() ? null : aUri, aQName.isEmpty() ? aLocalName : aQName);
            for (int i = 0; i < aAttributes.getLength(); i++) {
                String uri = aAttributes.getURI(i);
                String qName = aAttributes.getQName(i);
                e.setAttributeNS(uri.isEmpty() ? null : uri, qName.isEmpty() ? aAttributes.getLocalName(i) : qName,
                        aAttributes.getValue(i));
            }
            if (locator != null) {
                e.setUserData(LINE, locator.getLineNumber(), null);
                e.setUserData(COLUMN, locator.getColumnNumber(), null);
            }
            open.peek().appendChild(e);
            open.push(e);
        }

        @Override
        public void endElement(String aUri, String aLocalName, String aQName) {
            open.pop();
        }

        @Override
        public void characters(char[] aChars, int aStart, int aLength) {
            Node parent = open.peek();
            if (parent instanceof Element) {
                String text = new String(aChars, aStart, aLength);
                if (parent.getLastChild() instanceof Text last) {
                    last.appendData(text);
                } else {
                    parent.appendChild(document.createTextNode(text));
                }
            }
        }
    }
}
