/*
 * Evaluates metadata functions over a three-row AE table whose context combines a zip metadata
 * store's product and CT package, an optional Define-XML file and an installed dictionary, all
 * written into a temporary directory. Matching rows are compared per condition, and ProviderNeeds
 * with UngatedProviderReachException shows which sources a rule declares and the refusal when
 * evaluation reaches a source that is not available.
 */
package net.ralsania.corej.core.expr.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.corej.core.exec.CombinedMetadataProvider;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.LibraryMetadataProvider;
import net.ralsania.corej.core.exec.ProviderNeeds;
import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.gen.DefineXMLFileProvider;
import net.ralsania.corej.core.metadata.dictionary.ConvertedDictionary;
import net.ralsania.corej.core.metadata.dictionary.InstalledDictionaries;
import net.ralsania.corej.core.metadata.store.StoreManifest;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;
import net.ralsania.corej.core.metadata.store.StoredProduct;
import net.ralsania.corej.core.metadata.store.ZipMetadataStore;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataFunctionsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The product lists AETERM as required and AESEV as permissible with its own label and role,
     * under the key the library load asks for.
     */
    private static final String IG = """
            {"key": "standards/sdtmig/3-4", "classes": [{"name": "Events", "datasets": [{"name": "AE", "variables": [
             {"name": "AETERM", "core": "Req", "role": "Topic"}, {"name": "AESEV", "core": "Perm",
              "label": "Severity/Intensity", "role": "Record Qualifier"}]}]}]}""";

    /**
     * One codelist, keyed by the submission value AESEV, with three terms.
     */
    private static final String CT = """
            {"id": "sdtmct-2024-09-27", "codelists": [{"conceptId": "C66769", "submissionValue": "AESEV",
             "terms": [{"submissionValue": "MILD"}, {"submissionValue": "MODERATE"}, {"submissionValue": "SEVERE"}]}]}""";

    /**
     * The define gives AESEV a description, a two-term codelist and a value list whose where
     * clause selects records with AETERM equal to Headache, where AESEV has length 8.
     */
    private static final String DEFINE = """
            <ODM xmlns="http://www.cdisc.org/ns/odm/v1.3" xmlns:def="http://www.cdisc.org/ns/def/v2.1"><Study OID="S">
            <MetaDataVersion OID="M" Name="M">
            <ItemGroupDef OID="G" Name="AE"><ItemRef ItemOID="T"/><ItemRef ItemOID="S"/></ItemGroupDef>
            <ItemDef OID="T" Name="AETERM" DataType="text"/>
            <ItemDef OID="S" Name="AESEV" DataType="text"><Description><TranslatedText>Severity</TranslatedText>
             </Description><CodeListRef CodeListOID="CL"/><def:ValueListRef ValueListOID="VL"/></ItemDef>
            <def:ValueListDef OID="VL"><ItemRef ItemOID="SH"><def:WhereClauseRef WhereClauseOID="W"/></ItemRef>
             </def:ValueListDef>
            <def:WhereClauseDef OID="W"><RangeCheck Comparator="EQ" def:ItemOID="T"><CheckValue>Headache</CheckValue>
             </RangeCheck></def:WhereClauseDef>
            <ItemDef OID="SH" Name="AESEV" DataType="text" Length="8"/>
            <CodeList OID="CL" Name="Severity"><CodeListItem CodedValue="MILD"/><CodeListItem CodedValue="MODERATE"/>
             </CodeList></MetaDataVersion></Study></ODM>""";

    /**
     * Builds a string column whose row count is the number of values given.
     */
    private static IDataTableColumn column(String... aValues) {
        return new IDataTableColumn() {
            public long getRowCount() { return aValues.length; }
            public Object getValue(long aRow) { return aValues[(int) aRow]; }
            public IDataValue getDataValue(long aRow) {
                return DataValueSupport.getAsDataValue(aValues[(int) aRow], DataValueType.STRING);
            }
        };
    }

    /**
     * Column metadata with a label but no declared type.
     */
    private static DataTableColumnMeta meta(int aIndex, String aName, String aLabel) {
        return DataTableColumnMeta.builder().index(aIndex).name(aName).label(aLabel).build();
    }

    /** AE with a seeded store's library, a define.xml and an installed MedDRA (only with {@code aDefine}). */
    private static EvaluationContext context(Path aDir, boolean aDefine) throws IOException {
        StoredProduct ig = MAPPER.readValue(IG, StoredProduct.class);
        StoredCtPackage ct = MAPPER.readValue(CT, StoredCtPackage.class);
        // Writes the store file with one product and one CT package, keyed by their own key and id
        // so the library load below finds them.
        ZipMetadataStore.write(ZipMetadataStore.fileIn(Files.createDirectories(aDir)), new StoreManifest(StoreManifest.FORMAT, "test", null,
                "2025-01-01", null, "", ""), Map.of(ig.key(), ig), Map.of(ct.id(), ct), false);
        Path meddra = Files.createDirectories(aDir.resolve("dictionaries/meddra/27.0"));
        // Closing the gzip stream writes its trailer before InstalledDictionaries reads the file.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(meddra.resolve("meddra.json.gz")))) {
            MAPPER.writeValue(out, new ConvertedDictionary("meddra", "27.0", List.of("PT"),
                    List.of(new ConvertedDictionary.Term("10019211", "Headache", "PT", List.of()))));
        }
        // Without aDefine the provider stays null and is handed as null to both the combined
        // metadata and the context.
        DefineXMLFileProvider define = aDefine ? DefineXMLFileProvider.open(Files.writeString(aDir.resolve(
                "define.xml"), DEFINE)).provider() : null;
        // Accessors called without a variable name read the cursor variable AESEV; the data
        // columns carry their own labels, AESEV's being Sev.
        return EvaluationContext.builder().domainPrefix("AE").domainName("AE").cursorVariable("AESEV")
                .table(new ColumnCachedDataTable(DataTableMeta.builder().name("AE").columns(new DataTableColumnMeta[] {
                    meta(0, "AETERM", "Reported Term"), meta(1, "AESEV", "Sev"), meta(2, "AEPTCD", "PT Code"),
                    meta(3, "AEDECOD", "Dictionary-Derived Term")}).build(), new IDataTableColumn[] {
                        column("Headache", "Pain", "X"), column("MILD", "SEVERE", "FATAL"),
                        column("10019211", "10019211", "99"), column("Headache", "Pain", "Nothing")}))
                .metadataProvider(new CombinedMetadataProvider(LibraryMetadataProvider.load(aDir,
                        List.of(ig.key()), List.of(ct.id())), define, null))
                .defineProvider(define)
                .dictionaries(InstalledDictionaries.open(aDir.resolve("dictionaries"), Map.of("meddra", "27.0")))
                .build();
    }

    private static String rows(String aCondition, EvaluationContext aCtx) {
        return ExprCompiler.evaluateCondition(CheckExpressionParser.parse(aCondition), aCtx).toString();
    }

    @Test
    void eachKindOfMetadataAnswersFromItsSource(@TempDir Path dir) throws IOException {
        EvaluationContext ctx = context(dir, true);
        // The product marks AETERM as Req and a define is loaded, so every row passes.
        assertEquals("{0, 1, 2}", rows("\"AETERM\" in get_dataset_filtered_variables(\"core\", \"Req\")"
                + " && define_available()", ctx));
        // The Define-XML's codelist holds MILD and MODERATE, the CT package's SEVERE too.
        assertEquals("{0}", rows("AESEV in codelist_terms(variable_codelist(\"AESEV\", \"DEFINE\"))", ctx));
        // Row 2's FATAL is the only value outside the terms, so rows 0 and 1 pass.
        assertEquals("{0, 1}", rows("AESEV in codelist_terms(\"AESEV\")", ctx));
        // Row 0 pairs a known code with its PT text Headache; row 1 uses the same code with Pain,
        // and row 2's code is not in the dictionary.
        assertEquals("{0}", rows("valid_external_dictionary_code_term_pair(AEPTCD, AEDECOD, dictionary=\"meddra\","
                + " level=\"PT\")", ctx));

        // The runner's gate: what a rule reads, and the dictionary it cannot have.
        ProviderNeeds needs = ProviderNeeds.of(CheckExpressionParser.parse("valid_external_dictionary_code(AEPTCD,"
                + " \"WHODrug\") || valid_external_dictionary_value(AEDECOD, \"meddra\") || variable_core == \"\""));
        assertEquals(List.of(Set.of("meddra", "whodrug"), true), List.of(needs.dictionaries(), needs.library()));
        // The context binds a version only for meddra, so the whodrug need cannot be met.
        assertTrue(needs.missingDictionary(ctx.getDictionaries()).startsWith("No whodrug version"));
        // Evaluating directly, without the needs check, a function that reaches the unavailable
        // dictionary throws instead of producing rows.
        assertThrows(UngatedProviderReachException.class,
                () -> rows("valid_external_dictionary_code(AEPTCD, \"whodrug\")", ctx));
    }

    @Test
    void accessorsReadTheNamedLevelElseTheCascade(@TempDir Path dir) throws IOException {
        EvaluationContext ctx = context(dir, true);
        // With a level the label comes from that source, the product's Severity/Intensity or the
        // define's Severity; without one it is the data column's Sev. AEDECOD has metadata index 3
        // and order 4, so the DATA order counts from one.
        assertEquals("{0, 1, 2}", rows("variable_label(\"AESEV\", \"LIBRARY\") == \"Severity/Intensity\""
                + " && variable_label(\"DEFINE\") == \"Severity\" && variable_label == \"Sev\""
                + " && library_variable_core == \"Perm\" && variable_order(\"AEDECOD\", \"DATA\") == 4", ctx));
        // Value-level metadata applies to the rows its where clause selects.
        assertEquals("{0}", rows("define_vlm_length == \"8\"", ctx));

        // A second store in a subdirectory, with no define.
        EvaluationContext noDefine = context(dir.resolve("n"), false);
        assertEquals("{}", rows("define_available()", noDefine));
        // The role still comes from the product in the library.
        assertEquals("{0, 1, 2}", rows("variable_role == \"Record Qualifier\"", noDefine));
        // Naming the DEFINE level inside variable_label counts as reading the define directly.
        assertTrue(MetadataExprScan.readsDefineItself(CheckExpressionParser.parse("variable_label(\"DEFINE\")")));
        // A define-only accessor with no define provider is refused with the exception rather than
        // compared as empty.
        assertThrows(UngatedProviderReachException.class, () -> rows("define_variable_label == \"\"", noDefine));
    }
}
