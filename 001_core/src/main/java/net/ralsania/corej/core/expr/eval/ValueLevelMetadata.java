/*
 * Reads one value-level attribute of the cursor variable for each row of a run. read() builds the
 * entry list from the Define-XML document once per call. It returns a computed string vector whose
 * rows take the first entry whose where clause holds. entries() goes from the dataset's
 * ItemGroupDef through the variable's ItemDef to its ValueListDef, then turns each listed ItemRef
 * into attributes and range checks. holds() and compare() test a check against the table cell at
 * the absolute row. The DOM helpers match by local name, so namespace prefixes do not matter.
 */
package net.ralsania.corej.core.expr.eval;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.gen.DefineXMLProvider;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Define-XML's value-level metadata ({@code define_vlm_*}): per row, the entry of the cursor variable's
 * {@code ValueListDef} whose where clause the row meets (any of its clauses; every range check of one), and that
 * entry's attribute under the keys of the Define-XML variable rows ({@code label}, {@code data_type},
 * {@code length}, {@code codelist}, {@code origin_type}, {@code mandatory}, ...). A row no entry applies to reads
 * missing.
 */
final class ValueLevelMetadata {

    /**
     * column is a variable name, comparator a code such as EQ or LT, and values the stripped
     * CheckValue texts.
     */
    private record Check(String column, String comparator, List<String> values) {
    }

    /**
     * where is a list of alternative clauses, any one of which suffices, each a list of checks
     * that must all hold; an empty list applies to every row.
     */
    private record Entry(Map<String, String> attributes, List<List<Check>> where) {
    }

    private ValueLevelMetadata() {
    }

    static Vector read(EvalRun aRun, String aAttribute) {
        EvaluationContext ctx = aRun.ctx();
        String function = MetadataExprScan.VLM_PREFIX + aAttribute;
        DefineXMLProvider define = Objects.requireNonNull(MetadataAccessors.define(ctx, true, function));
        String variable = ctx.getCursorVariable();
        // A rule not evaluated per variable has no cursor variable, and is refused instead of
        // reading missing.
        if (variable == null) {
            throw new RuleDefinitionException(function + " reads the value-level metadata of the variable under the"
                    + " cursor, and the rule is not evaluated per variable");
        }
        MetaDataVersion document = define.metaDataVersion();
        // With no document or no dataset name the list is empty, so every row reads as one no
        // entry applies to.
        List<Entry> entries = document == null || ctx.datasetName() == null ? List.of()
                : entries(document.getDocument(), ctx.datasetName(), variable);
        String key = MetadataAccessors.defineKey(aAttribute);
        IDataTable table = ctx.getTable();
        // Entries are tried in ItemRef order and the first match wins. row is relative to the run,
        // so the run's offset is added to address the table.
        return new ComputedVector(aRun.rowCount(), DataValueType.STRING, row -> {
            for (Entry entry : entries) {
                if (entry.where().isEmpty() || entry.where().stream()
                        .anyMatch(c -> c.stream().allMatch(k -> holds(k, table, row + aRun.offset())))) {
                    return MetadataAccessors.get(entry.attributes(), key);
                }
            }
            return null;
        });
    }

    private static List<Entry> entries(Document aDocument, String aDataset, String aVariable) {
        Map<String, Element> items = byOid(aDocument, "ItemDef");
        Map<String, Element> clauses = byOid(aDocument, "WhereClauseDef");
        Map<String, Element> lists = byOid(aDocument, "ValueListDef");
        Element list = null;
        // Each matching item overwrites list, so the last match decides, even when it has no
        // ValueListRef; only an item's first ValueListRef is read.
        for (Element group : elements(aDocument, "ItemGroupDef")) {
            if (aDataset.equalsIgnoreCase(attr(group, "Name"))) {
                for (Element ref : children(group, "ItemRef")) {
                    Element item = items.get(attr(ref, "ItemOID"));
                    if (item != null && aVariable.equalsIgnoreCase(attr(item, "Name"))) {
                        list = children(item, "ValueListRef").stream().findFirst()
                                .map(v -> lists.get(attr(v, "ValueListOID"))).orElse(null);
                    }
                }
            }
        }
        List<Entry> out = new ArrayList<>();
        for (Element ref : list == null ? List.<Element>of() : children(list, "ItemRef")) {
            Element item = items.get(attr(ref, "ItemOID"));
            // An ItemRef naming no known ItemDef is skipped.
            if (item == null) {
                continue;
            }
            List<List<Check>> where = new ArrayList<>();
            for (Element clauseRef : children(ref, "WhereClauseRef")) {
                Element clause = clauses.get(attr(clauseRef, "WhereClauseOID"));
                // Unknown WhereClauseOIDs are skipped; if all of an ItemRef's clauses are unknown,
                // where stays empty and the entry applies to every row.
                if (clause != null) {
                    where.add(children(clause, "RangeCheck").stream().map(c -> new Check(
                            attr(items.getOrDefault(attr(c, "ItemOID"), c), "Name"), attr(c, "Comparator"),
                            children(c, "CheckValue").stream().map(v -> v.getTextContent().strip()).toList()))
                            .toList());
                }
            }
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("oid", attr(item, "OID"));
            attributes.put("name", attr(item, "Name"));
            children(item, "Description").stream().flatMap(d -> children(d, "TranslatedText").stream()).findFirst()
                    .ifPresent(t -> attributes.put("label", t.getTextContent().strip()));
            attributes.put("data_type", attr(item, "DataType"));
            attributes.put("length", attr(item, "Length"));
            attributes.put("mandatory", attr(ref, "Mandatory"));
            attributes.put("order_number", attr(ref, "OrderNumber"));
            // With several CodeListRef or Origin children, the last one written wins.
            children(item, "CodeListRef").forEach(c -> attributes.put("codelist", attr(c, "CodeListOID")));
            children(item, "Origin").forEach(o -> attributes.put("origin_type", attr(o, "Type")));
            // Blank values are dropped, so the map holds only attributes the document gives a
            // value.
            attributes.values().removeIf(String::isBlank);
            out.add(new Entry(attributes, where));
        }
        return out;
    }

    /** A range check on a row: EQ/IN and NE/NOTIN by the values, LT/LE/GT/GE by number, else by text. */
    private static boolean holds(Check aCheck, IDataTable aTable, int aRow) {
        int column = Operands.columnIndex(aTable, aCheck.column());
        // An unknown column reads as "", which fails every ordered comparison.
        String value = column < 0 ? null : aTable.getDataValue(aRow, column).getValueAsString();
        String text = value == null ? "" : value.strip();
        // Values are matched through compare(), so "1.0" is listed by a check value "1".
        boolean listed = aCheck.values().stream().anyMatch(v -> compare(text, v) == 0);
        return switch (aCheck.comparator()) {
            case "EQ", "IN" -> listed;
            case "NE", "NOTIN" -> !listed;
            default -> {
                // Ordered comparisons use only the first check value and are false when there is
                // none or the cell is empty.
                if (aCheck.values().isEmpty() || text.isEmpty()) {
                    yield false;
                }
                int c = compare(text, aCheck.values().getFirst());
                yield switch (aCheck.comparator()) {
                    case "LT" -> c < 0;
                    case "LE" -> c <= 0;
                    case "GT" -> c > 0;
                    case "GE" -> c >= 0;
                    // Any other comparator never holds.
                    default -> false;
                };
            }
        };
    }

    private static int compare(String aValue, String aCheckValue) {
        BigDecimal a = Primitives.parseNumber(aValue);
        BigDecimal b = Primitives.parseNumber(aCheckValue);
        // Numeric when both parse: "10" is above "9". Otherwise lexicographic, so "A10" sorts
        // before "A9".
        return a != null && b != null ? a.compareTo(b) : aValue.compareTo(aCheckValue);
    }

    private static Map<String, Element> byOid(Document aDocument, String aLocalName) {
        Map<String, Element> out = new HashMap<>();
        // With duplicate OIDs the later element in document order wins.
        elements(aDocument, aLocalName).forEach(e -> out.put(attr(e, "OID"), e));
        return out;
    }

    private static List<Element> elements(Document aDocument, String aLocalName) {
        // The "*" namespace matches the local name in any namespace, in document order.
        NodeList nodes = aDocument.getElementsByTagNameNS("*", aLocalName);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    private static List<Element> children(Element aParent, String aLocalName) {
        List<Element> out = new ArrayList<>();
        // Only direct children are read, not deeper descendants.
        for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && aLocalName.equals(e.getLocalName())) {
                out.add(e);
            }
        }
        return out;
    }

    /** An attribute by local name, so that {@code def:ItemOID} and {@code ItemOID} read alike; empty when absent. */
    private static String attr(Element aElement, String aLocalName) {
        NamedNodeMap attributes = aElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            if (aLocalName.equals(a.getLocalName())) {
                return a.getNodeValue();
            }
        }
        return "";
    }
}
