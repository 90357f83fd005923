/*
 * Seeds a zip metadata store in a temporary directory with one guide, its model and one controlled
 * terminology package. It then loads a LibraryMetadataProvider over just the guide key and the
 * package id. Role and model-variable answers still come from the model, so the provider reaches
 * the model through the guide it was given. Assertions cover required variables, dataset class,
 * variable role, model variables filtered by usage restriction, and codelist terms.
 */
package net.ralsania.corej.core.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.corej.core.metadata.MetadataKeys;
import net.ralsania.corej.core.metadata.store.StoreManifest;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;
import net.ralsania.corej.core.metadata.store.StoredProduct;
import net.ralsania.corej.core.metadata.store.ZipMetadataStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryMetadataProviderTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * In the guide, AE lists STUDYID and AETERM with core Req and AESEV with no core. MH and DM
     * list no variables.
     */
    private static final String IG = """
            {"key": "standards/sdtmig/3-4", "modelHref": "/mdr/sdtm/2-0", "classes": [
             {"name": "Events", "datasets": [{"name": "MH"}, {"name": "AE", "variables": [
              {"name": "STUDYID", "core": "Req"}, {"name": "AETERM", "core": "Req"}, {"name": "AESEV"}]}]},
             {"name": "Special-Purpose", "datasets": [{"name": "DM"}]}]}""";

    /**
     * General Observations holds STUDYID and --STDTC, and Events holds --TERM and --PRESP. Only
     * --PRESP carries a usage restriction, and it names the AE domain.
     */
    private static final String MODEL = """
            {"key": "standards/sdtm/2-0", "classes": [
             {"name": "General Observations", "classVariables": [{"name": "STUDYID", "role": "Identifier"},
              {"name": "--STDTC", "role": "Timing"}]},
             {"name": "Events", "classVariables": [{"name": "--TERM", "role": "Topic"},
              {"name": "--PRESP", "usageRestrictions": "Not in AE domain"}]}]}""";

    private static final String CT = """
            {"id": "sdtmct-2024-09-27", "codelists": [{"conceptId": "C66769", "submissionValue": "AESEV",
             "terms": [{"submissionValue": "MILD"}, {"submissionValue": "MODERATE"}]}]}""";

    /**
     * Projects the name entry of each metadata row, keeping row order.
     */
    private static List<String> names(List<Map<String, String>> aRows) {
        return aRows.stream().map(r -> r.get("name")).toList();
    }

    @Test
    void answersTheChosenGuideItsModelAndCtPackagesFromASeededStore(@TempDir Path dir) throws IOException {
        StoredProduct ig = MAPPER.readValue(IG, StoredProduct.class);
        StoredProduct model = MAPPER.readValue(MODEL, StoredProduct.class);
        StoredCtPackage ct = MAPPER.readValue(CT, StoredCtPackage.class);
        // write takes the two products keyed by their key and the CT package keyed by its id.
        ZipMetadataStore.write(ZipMetadataStore.fileIn(dir), new StoreManifest(StoreManifest.FORMAT, "test", null,
                "2025-01-01", null, "", ""), Map.of(ig.key(), ig, model.key(), model), Map.of(ct.id(), ct), false);

        MetadataProvider library = LibraryMetadataProvider.load(dir, List.of(ig.key()), List.of(ct.id()));
        // Only the variables with core Req come back, and the lowercase ae still finds AE.
        assertEquals(List.of("STUDYID", "AETERM"), library.getRequiredVariables("ae"));
        assertEquals("Special-Purpose", library.getDatasetClass("DM"));
        // Read from the model, its -- standing for the domain.
        assertEquals("Timing", library.getVariableMetadata("AE", "AESTDTC").get(MetadataKeys.ROLE));
        // --PRESP is not allowed in AE; MH of the same class keeps it.
        assertEquals(List.of("STUDYID", "--TERM", "--STDTC"), names(library.getModelVariables("AE")));
        assertTrue(names(library.getModelVariables("MH")).contains("--PRESP"));
        // Terms come from the codelist whose submission value is AESEV, in the order listed.
        assertEquals(List.of("MILD", "MODERATE"), library.getCodelistTerms("AESEV"));
        // Even wrapped with null for its other two sources, the combined provider counts as
        // answerable from the library alone.
        assertTrue(LibraryAnswerability.libraryAnswerable(new CombinedMetadataProvider(library, null, null)));
    }
}
