/*
 * Answers DefineXMLProvider queries from one parsed MetaDataVersion. Most per-dataset methods look
 * the dataset up with getItemGroup and answer an empty map, an empty list or null when the
 * document has no such dataset. Values go into insertion-ordered string maps through put, which
 * drops nulls, so a key is absent rather than null when the document lacks the value. open is the
 * entry point for a run: it turns a missing path, a parse failure or a parsed file into an Opened
 * with the matching DefinePresence. Sub-classes are read from the DOM elements directly rather
 * than from the item-group model.
 */
package net.ralsania.corej.core.gen;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.corej.core.exec.DefinePresence;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Define-XML metadata of one parsed Define-XML file. Maps hold only what the document gives: a dataset's
 * {@code oid, name, label, class, domain, structure}; a variable's {@code oid, name, label, data_type, length,
 * mandatory, codelist, origin_type, order_number, key_sequence, role}; a codelist term row's {@code variable,
 * codelist, codelist_name, coded_value, decode}.
 */
public final class DefineXMLFileProvider implements DefineXMLProvider {

    private static final System.Logger LOGGER = System.getLogger(DefineXMLFileProvider.class.getName());

    /**
     * The run's Define-XML: the provider when the file parsed, the presence the rule gate reads, and what went wrong
     * when it did not parse.
     */
    public record Opened(@Nullable DefineXMLFileProvider provider, DefinePresence presence, @Nullable String problem) {
    }

    private final MetaDataVersion document;

    public DefineXMLFileProvider(MetaDataVersion aDocument) {
        document = aDocument;
    }

    /** Parses the run's Define-XML File setting; without a file the study is dataset-only. */
    public static Opened open(@Nullable Path aDefineXml) {
        // No path is not a problem: presence ABSENT, no provider and no message.
        if (aDefineXml == null) {
            return new Opened(null, DefinePresence.ABSENT, null);
        }
        try {
            return new Opened(new DefineXMLFileProvider(MetaDataVersion.parse(aDefineXml)), DefinePresence.PARSED,
                    null);
        } catch (IOException | RuntimeException e) {
            String problem = "The Define-XML file " + aDefineXml + " could not be read (" + e.getMessage()
                    + "). Rules that need Define-XML metadata are skipped; correct the file or clear the Define-XML"
                    + " File setting.";
            LOGGER.log(System.Logger.Level.WARNING, problem);
            return new Opened(null, DefinePresence.UNPARSEABLE, problem);
        }
    }

    @Override
    public Map<String, String> getDatasetMetadata(String aDatasetName) {
        MetaDataVersion.ItemGroup group = document.getItemGroup(aDatasetName);
        if (group == null) {
            return Map.of();
        }
        // Because put skips nulls, a group without a domain, say, gives a map with no domain key.
        Map<String, String> out = new LinkedHashMap<>();
        put(out, "oid", group.oid());
        put(out, "name", group.name());
        put(out, "label", group.label());
        put(out, "class", group.className());
        put(out, "domain", group.domain());
        put(out, "structure", group.structure());
        return out;
    }

    @Override
    public @Nullable String getDeclaredClass(String aDatasetName) {
        MetaDataVersion.ItemGroup group = document.getItemGroup(aDatasetName);
        return group == null ? null : group.className();
    }

    /** The {@code def:SubClass} names under the dataset's {@code def:Class} (Define-XML 2.1). */
    @Override
    public List<String> getDeclaredSubClasses(String aDatasetName) {
        List<String> out = new ArrayList<>();
        // Scans every ItemGroupDef in any namespace and matches its Name attribute ignoring case;
        // only the first match is read, and the loop breaks after it.
        NodeList groups = document.getDocument().getElementsByTagNameNS("*", "ItemGroupDef");
        for (int i = 0; i < groups.getLength(); i++) {
            Element group = (Element) groups.item(i);
            if (group.getAttribute("Name").equalsIgnoreCase(aDatasetName)) {
                // getElementsByTagNameNS searches all descendants of the group, not only its
                // direct children; blank names are skipped and the rest stripped.
                NodeList subClasses = group.getElementsByTagNameNS("*", "SubClass");
                for (int s = 0; s < subClasses.getLength(); s++) {
                    String name = ((Element) subClasses.item(s)).getAttribute("Name");
                    if (!name.isBlank()) {
                        out.add(name.strip());
                    }
                }
                break;
            }
        }
        return out;
    }

    @Override
    public List<Map<String, String>> getVariables(String aDatasetName) {
        MetaDataVersion.ItemGroup group = document.getItemGroup(aDatasetName);
        if (group == null) {
            return List.of();
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (MetaDataVersion.Item item : group.items()) {
            // One row per item, in the group's item order; mandatory is always written as Yes or
            // No, while the other keys appear only when non-null.
            Map<String, String> row = new LinkedHashMap<>();
            put(row, "oid", item.oid());
            put(row, "name", item.name());
            put(row, "label", item.label());
            put(row, "data_type", item.dataType());
            put(row, "length", item.length());
            put(row, "mandatory", item.mandatory() ? "Yes" : "No");
            put(row, "codelist", item.codeListOid());
            put(row, "origin_type", item.origin());
            put(row, "order_number", item.order());
            put(row, "key_sequence", item.keySequence());
            put(row, "role", item.role());
            out.add(row);
        }
        return out;
    }

    /** One row per term of the codelist of each of the dataset's variables that has one. */
    @Override
    public List<Map<String, String>> getCodelistTerms(String aDatasetName) {
        MetaDataVersion.ItemGroup group = document.getItemGroup(aDatasetName);
        if (group == null) {
            return List.of();
        }
        Map<String, MetaDataVersion.CodeList> codeLists = document.getCodeLists();
        List<Map<String, String>> out = new ArrayList<>();
        for (MetaDataVersion.Item item : group.items()) {
            // Items without a codelist OID, or whose OID names no codelist in the document, add no
            // rows. Two variables sharing a codelist each repeat all of its terms, tagged with
            // their own variable name.
            MetaDataVersion.CodeList codeList = item.codeListOid() == null ? null : codeLists.get(item.codeListOid());
            if (codeList == null) {
                continue;
            }
            for (MetaDataVersion.Term term : codeList.terms()) {
                Map<String, String> row = new LinkedHashMap<>();
                put(row, "variable", item.name());
                put(row, "codelist", codeList.oid());
                put(row, "codelist_name", codeList.name());
                put(row, "coded_value", term.codedValue());
                put(row, "decode", term.decode());
                out.add(row);
            }
        }
        return out;
    }

    @Override
    public List<String> getDatasetNames() {
        return document.getItemGroups().stream().map(MetaDataVersion.ItemGroup::name).toList();
    }

    @Override
    public List<String> getKeyVariables(String aDatasetName) {
        MetaDataVersion.ItemGroup group = document.getItemGroup(aDatasetName);
        // An unknown dataset gives an empty list rather than null.
        return group == null ? List.of() : group.keyVariables();
    }

    @Override
    public @Nullable String getDeclaredDomain(String aDatasetName) {
        MetaDataVersion.ItemGroup group = document.getItemGroup(aDatasetName);
        return group == null ? null : group.domain();
    }

    @Override
    public MetaDataVersion metaDataVersion() {
        return document;
    }

    /** The dictionary and version each external codelist names, the first one per dictionary. */
    @Override
    public Map<String, String> externalDictionaryVersions() {
        Map<String, String> out = new LinkedHashMap<>();
        for (MetaDataVersion.CodeList codeList : document.getCodeLists().values()) {
            // Codelists lacking either a dictionary or a version are skipped; putIfAbsent keeps
            // the first version met for each dictionary while iterating getCodeLists.
            if (codeList.dictionary() != null && codeList.dictionaryVersion() != null) {
                out.putIfAbsent(codeList.dictionary(), codeList.dictionaryVersion());
            }
        }
        return out;
    }

    @Override
    public List<CtStandardRef> declaredCtPackages() {
        // Copies each declared package into a CtStandardRef field by field.
        return document.getCtPackages().stream().map(s -> new CtStandardRef(s.oid(), s.name(), s.publishingSet(),
                s.version(), s.packageId())).toList();
    }

    private static void put(Map<String, String> aMap, String aKey, @Nullable Object aValue) {
        // Null values are skipped; others are stored through toString, so numbers and other
        // objects become text.
        if (aValue != null) {
            aMap.put(aKey, aValue.toString());
        }
    }
}
