package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import net.ralsania.corej.core.metadata.MetadataProductCatalogue;
import net.ralsania.corej.core.metadata.pickle.HttpArchivePickleSource;
import net.ralsania.corej.core.metadata.store.BaseIgView;
import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.Presence;
import net.ralsania.corej.core.metadata.store.StoredDataset;
import net.ralsania.corej.core.metadata.store.ZipMetadataStore;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.razorvine.pickle.Pickler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Seeding through the service, read back through the store; the errata register is the test resource's. */
class MetadataCacheSeedServiceTest {

    /**
     * Keys as the catalogue reports them: "SENDIG" with "3.1" appears as standards/sendig/3-1.
     */
    static final String BASE = "standards/sendig/3-1";
    static final String AR = "standards/sendig/ar-1-0";

    static {
        // Should an API key be set, the catalogue asks this machine, never the public API.
        System.setProperty("corej.cdisc.library.apiUrl", "http://127.0.0.1:9/api");
    }

    @TempDir
    Path tmp;

    /** A pickle cache: SENDIG 3.1 (LB, BW), its successor AR 1.0 (LB only) and one CT package. */
    static Path writePickles(Path aDir, String aLbLabel) throws IOException {
        Files.createDirectories(aDir);
        pickle(aDir.resolve("standards_details.pkl"), List.of(Map.of("standard", "SENDIG", "version", "3.1"),
                Map.of("standard", "sendig", "version", "ar-1-0")));
        Map<String, Object> lb = Map.of("name", "LB", "label", aLbLabel, "ordinal", "1", "variables", List.of(
                Map.of("name", "LBTESTCD", "label", "Lab Test Short Name", "ordinal", "1"),
                Map.of("name", "LBTEST", "label", "Lab Test Name", "ordinal", "2")));
        // BW's "[a]" label draws a warning, and ADSL set B has no ordinal for erratum E3 to act
        // on.
        pickle(aDir.resolve("sendig-3-1.pkl"), Map.of("name", "SENDIG v3.1", "classes", List.of(Map.of(
                "name", "Findings", "ordinal", "1", "datasets",
                List.of(lb, Map.of("name", "BW", "label", "Body Weight [a]", "ordinal", "2")))),
                "dataStructures", List.of(Map.of("name", "ADSL", "analysisVariableSets",
                        List.of(Map.of("name", "A", "ordinal", "1"), Map.of("name", "B"))))));
        // The successor restates LB only and spells its class FINDINGS.
        pickle(aDir.resolve("sendig-ar-1-0.pkl"), Map.of("name", "SENDIG-AR", "classes", List.of(Map.of(
                "name", "FINDINGS", "ordinal", "1", "datasets", List.of(lb)))));
        // The file name without .pkl is the published CT package name.
        pickle(aDir.resolve("sdtmct-2024-09-27.pkl"), Map.of("codelists", List.of(Map.of("conceptId", "C66731",
                "submissionValue", "SEX", "extensible", false, "terms",
                List.of(Map.of("submissionValue", "F"), Map.of("submissionValue", "M"))))));
        return aDir;
    }

    static void pickle(Path aFile, Object aValue) throws IOException {
        Files.write(aFile, new Pickler().dumps(aValue));
    }

    static SeedRequest request(Path aTarget, Path aSource, boolean aDryRun, boolean aOverwrite) {
        // The null is the archive ref, which is given only when there is no source folder.
        return new SeedRequest(aTarget, aSource, null, aDryRun, aOverwrite);
    }

    @Test
    void seedsAStoreThatServesProductsTerminologyAndTheCatalogue() throws IOException {
        Path pickles = writePickles(tmp.resolve("cache"), "Laboratory Test Results");
        Path target = tmp.resolve("target");
        SeedOutcome outcome = new MetadataCacheSeedService().seed(request(target, pickles, false, false), null);
        assertTrue(outcome.completed());
        // E1 expects a label this cache does not have, so it is reported as stale.
        assertTrue(outcome.warnings().stream().anyMatch(w -> w.startsWith("stale erratum E1: label expected")),
                outcome.warnings()::toString);
        assertTrue(outcome.warnings().stream().anyMatch(w -> w.contains("/datasets[BW]: 'Body Weight [a]'")));
        try (MetadataStore store = MetadataStore.open(ZipMetadataStore.fileIn(target))) {
            assertEquals(List.of(BASE, AR), store.productCatalogue());
            // The successor is served with the base dataset it does not restate.
            assertEquals(List.of("LB", "BW"), BaseIgView.productOf(store, AR).orElseThrow().classes().get(0)
                    .datasets().stream().map(StoredDataset::name).toList());
            // As stored, the successor holds LB alone.
            assertEquals(1, store.product(AR).orElseThrow().classes().get(0).datasets().size());
            // The errata register replaces the pickle's "Lab Test Short Name".
            assertEquals("Lab Test or Examination Short Name", store.product(BASE).orElseThrow().classes().get(0)
                    .datasets().get(0).variables().get(0).label());
            // Erratum E3 moves the set without an ordinal ahead: it takes ordinal 1, and the other set none.
            assertEquals(Arrays.asList("B", "1", "A", null), store.product(BASE).orElseThrow().dataStructures()
                    .get(0).variableSets().stream().flatMap(v -> Stream.of(v.name(), v.ordinal())).toList());
            assertEquals(Presence.ABSENT, store.presence("standards/sdtmig/3-4"));
            assertEquals(List.of("sdtmct-2024-09-27"), store.publishedCtPackages());
            assertEquals(2, store.ctPackage("sdtmct-2024-09-27").orElseThrow().codelists().get(0).terms().size());
            // Provenance records the source folder as an absolute path.
            assertEquals(pickles.toAbsolutePath().toString(), store.manifest().provenance());
        }
        assertEquals(List.of(BASE, AR), MetadataProductCatalogue.configured(pickles.toString(), null).keys());
        // A folder that does not exist yields no sources rather than an error.
        assertTrue(MetadataProductCatalogue.configured(tmp.resolve("none").toString(), null).sources().isEmpty());
    }

    @Test
    void dryRunAndAbortWriteNothingAndStoredEntriesStayUnlessOverwritten() throws IOException {
        Path pickles = writePickles(tmp.resolve("cache"), "Laboratory Test Results");
        Path target = tmp.resolve("target");
        MetadataCacheSeedService service = new MetadataCacheSeedService();
        // A dry run completes but creates no target folder.
        assertTrue(service.seed(request(target, pickles, true, false), null).completed());
        assertFalse(Files.exists(target));
        service.seed(request(target, pickles, false, false), null);
        Path file = ZipMetadataStore.fileIn(target);
        byte[] before = Files.readAllBytes(file);
        // An abort supplier returning true stops the run with the file unchanged, even with
        // overwrite on.
        assertFalse(service.seed(request(target, pickles, false, true), () -> true).completed());
        assertArrayEquals(before, Files.readAllBytes(file));
        // The label changes in the source. Without overwrite the stored entry is kept; with
        // overwrite it is replaced.
        writePickles(pickles, "Laboratory Results");
        service.seed(request(target, pickles, false, false), null);
        assertEquals("Laboratory Test Results", lbLabel(file));
        service.seed(request(target, pickles, false, true), null);
        assertEquals("Laboratory Results", lbLabel(file));
    }

    @Test
    void aPickleFileHoldingTextIsAWarningOrTheSourceError() throws IOException {
        Path pickles = writePickles(tmp.resolve("cache"), "Laboratory Test Results");
        // A broken product file costs only that product, plus a warning naming it.
        Files.writeString(pickles.resolve("sendig-ar-1-0.pkl"), "not a pickle");
        SeedOutcome outcome = new MetadataCacheSeedService().seed(request(tmp.resolve("t"), pickles, false, false), null);
        assertTrue(outcome.completed());
        assertTrue(outcome.warnings().stream().anyMatch(w -> w.contains("sendig-ar-1-0.pkl")), outcome.warnings()::toString);
        try (MetadataStore store = MetadataStore.open(ZipMetadataStore.fileIn(tmp.resolve("t")))) {
            assertEquals(List.of(BASE), store.productCatalogue());
        }
        // A broken standards_details.pkl ends the seed with an IOException naming the file.
        Files.writeString(pickles.resolve("standards_details.pkl"), "12x");
        IOException e = assertThrows(IOException.class,
                () -> new MetadataCacheSeedService().seed(request(tmp.resolve("u"), pickles, false, false), null));
        assertTrue(e.getMessage().contains("standards_details.pkl"), e.getMessage());
    }

    static String lbLabel(Path aStore) throws IOException {
        try (MetadataStore store = MetadataStore.open(aStore)) {
            return store.product(BASE).orElseThrow().classes().get(0).datasets().get(0).label();
        }
    }

    @Test
    void seedsFromAnArchiveServedOnLoopback() throws IOException {
        Path pickles = writePickles(tmp.resolve("cache"), "Laboratory Test Results");
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(archive); var files = Files.list(pickles)) {
            for (Path f : files.toList()) {
                // Everything sits under one top folder. The source reads resources/cache below it
                // and leaves the README aside.
                out.putNextEntry(new ZipEntry("repo-1/resources/cache/" + f.getFileName()));
                out.write(Files.readAllBytes(f));
            }
            out.putNextEntry(new ZipEntry("repo-1/README.md"));
        }
        byte[] bytes = archive.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/org/repo/archive/v1.zip", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the body ends the exchange.
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
        try {
            String repo = "http://127.0.0.1:" + server.getAddress().getPort() + "/org/repo";
            Path work = Files.createDirectories(tmp.resolve("work"));
            // Each ref fetches its archive over HTTP into the work folder.
            MetadataCacheSeedService service = new MetadataCacheSeedService(
                    ref -> new HttpArchivePickleSource(repo, ref, "resources/cache", null, work));
            Path target = tmp.resolve("target");
            assertTrue(service.seed(new SeedRequest(target, null, "v1", false, false), null).completed());
            try (MetadataStore store = MetadataStore.open(ZipMetadataStore.fileIn(target))) {
                assertEquals(repo + "@v1", store.manifest().provenance());
                assertEquals(List.of(BASE, AR), store.productCatalogue());
            }
            // Nothing from the download is left in the work folder once the seed is done.
            try (var left = Files.list(work)) {
                assertEquals(0, left.count());
            }
            // No archive is served for v2, so the fetch fails with the HTTP status.
            IOException missing = assertThrows(IOException.class,
                    () -> service.seed(new SeedRequest(target, null, "v2", false, false), null));
            assertTrue(missing.getMessage().contains("HTTP 404"), missing.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
