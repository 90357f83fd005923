/*
 * Tests the dictionary installer end to end inside a temporary folder. Each test builds a small
 * distribution on disk, or serves one from a local HTTP server, and passes it to
 * DictionaryInstallService.install. It then reads back the gzipped JSON written under
 * store/type/version and compares single terms as JSON text. Download URLs are replaced through
 * system properties by withProperty, which puts the previous value back afterwards. Options take
 * three flags in order: dry run, skip installed, set default, the same order ExampleHost fills
 * them from its command-line flags.
 */
package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.dictionary.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryInstallServiceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * service and its own tmp folder.
     */
    private final DictionaryInstallService service = new DictionaryInstallService();

    @TempDir
    Path tmp;

    @Test
    void installsLocalDistributionAndBindsItsVersion() throws IOException {
        Path store = tmp.resolve("store");
        // The type is given as "MedDRA", yet the checks below look it up as "meddra", so the type
        // name is matched without regard to case and stored in lower case.
        InstallOutcome outcome = installOne(store, "MedDRA", meddra(), new Options(false, false, true));
        assertEquals(Status.INSTALLED, outcome.status(), outcome.message());
        // The version 27.0 matches the first $-separated field of meddra_release.asc in the
        // fixture.
        assertEquals(List.of("27.0"), DictionaryInstallService.installedVersions(store, "meddra"));
        // The third option (set default) is on, which is why the installed version is also the
        // selected one.
        assertEquals(Map.of("meddra", "27.0"), DictionaryInstallService.selectedVersions(store));
        assertTrue(Files.isRegularFile(store.resolve("meddra/27.0/LICENCE.txt")));
        JsonNode dictionary = read(store, "meddra", "27.0");
        // The levels are listed from the top of the hierarchy down to the lowest.
        assertEquals("[\"SOC\",\"HLGT\",\"HLT\",\"PT\",\"LLT\"]", dictionary.get("levels").toString());
        // hlt_pt.asc lists HLT 21 first, but HLT 22 is on the path to the PT's primary SOC.
        assertEquals("{\"code\":\"10000031\",\"text\":\"Headache\",\"level\":\"PT\",\"parents\":[\"10000022\","
                + "\"10000021\"]}", term(dictionary, "10000031"));
    }

    @Test
    void installsEachPublishedLayout() throws IOException {
        // The last CSV record has a quoted field with doubled quotes and a line break, so it spans
        // the final two written lines. The request points at Loinc_2.78, two levels above the CSV
        // file.
        Path loinc = write(tmp.resolve("Loinc_2.78/LoincTable"), "Loinc.csv",
                "\"LOINC_NUM\",\"COMPONENT\",\"LONG_COMMON_NAME\",\"VersionLastChanged\"",
                "\"2345-7\",\"Glucose\",\"Glucose [Mass/volume] in Serum or Plasma\",\"2.78\"",
                "\"9999-1\",\"X\",\"Name, with \"\"quotes\"\"", "on two lines\",\"2.70\"").getParent().getParent();
        // The request points two levels up, at SnomedCT. The expected version 2025-01-01 matches
        // the date in the release file names.
        Path snomed = tmp.resolve("SnomedCT/Snapshot/Terminology");
        // Concept 999999001 is inactive (active = 0). The only relationship that points to it is
        // inactive too, so 404684003 ends up with just one parent.
        write(snomed, "sct2_Concept_Snapshot_INT_20250101.txt", "id\teffectiveTime\tactive\tmoduleId",
                "138875005\t2002\t1\tm", "404684003\t2002\t1\tm", "999999001\t2002\t0\tm");
        // Concept 404684003 has two descriptions with different typeIds. The expected text is the
        // one with typeId 900000000000003001, not the first one written.
        write(snomed, "sct2_Description_Snapshot-en_INT_20250101.txt",
                "id\teffectiveTime\tactive\tmoduleId\tconceptId\tlanguageCode\ttypeId\tterm",
                "1\t2002\t1\tm\t138875005\ten\t900000000000003001\tSNOMED CT Concept",
                "2\t2002\t1\tm\t404684003\ten\t900000000000013009\tClinical finding",
                "3\t2002\t1\tm\t404684003\ten\t900000000000003001\tClinical finding (finding)");
        write(snomed, "sct2_Relationship_Snapshot_INT_20250101.txt",
                "id\teffectiveTime\tactive\tmoduleId\tsourceId\tdestinationId\trelationshipGroup\ttypeId",
                "1\t2002\t1\tm\t404684003\t138875005\t0\t116680003", "2\t2002\t0\tm\t404684003\t999999001\t0\t116680003");
        // The expected version 2025-03-01 matches the date in this folder's name.
        Path whoDrug = tmp.resolve("WHODrug Global B3 Mar 1, 2025");
        // Each INA line is a code padded to seven characters, then a level digit, then the text.
        // For example, N02BE with digit 4 is expected as level ATC4 with parent N02B.
        write(whoDrug, "INA.txt", "N      1NERVOUS SYSTEM", "N02    2ANALGESICS", "N02B   3OTHER ANALGESICS",
                "N02BE  4ANILIDES");
        // Links drug 00020001001 to ATC code N02BE, which is expected as the drug's parent.
        write(whoDrug, "DDA.txt", "000200010011N02BE  251");
        // %-31s pads the drug code to 31 characters, so the name starts at a fixed column.
        write(whoDrug, "DD.txt", String.format("%-31s%s", "00020001001", "PARACETAMOL"));
        // Only the second concept carries a CTY property. The "Parent Of" association from ...001
        // to ...002 is expected to make ...001 the parent of ...002. The expected version
        // 2025-01-06 matches the date in the file name.
        Path medRt = write(tmp.resolve("medrt"), "Core_MEDRT_2025.01.06_XML.xml", "<terminology>",
                "<concept><name>Analgesic [EPC]</name><code>N0000000001</code></concept>",
                "<concept><property><name>CTY</name></property><name>Opioid [EPC]</name><code>N0000000002</code></concept>",
                "<association><name>Parent Of</name><from_code>N0000000001</from_code><to_code>N0000000002</to_code>"
                        + "</association></terminology>").getParent();
        // The release's other XML file sorts first and holds no concepts.
        write(medRt, "Core_MEDRT_2025.01.06_DTS.xml", "<terminology/>");
        // Nothing in this file or folder name holds a date. The expected version 2025-02-03
        // matches the modification time set on the next line.
        Path neoplasm = write(tmp.resolve("neoplasm"), "Neoplasm_Core.txt", "Code\tNCIt PT\tParent Code",
                "C3262\tNeoplasm\t", "C9305\tMalignant Neoplasm\tC3262");
        Files.setLastModifiedTime(neoplasm, FileTime.from(Instant.parse("2025-02-03T10:00:00Z")));
        Path store = tmp.resolve("store");
        // All five types go through one install call. Each outcome carries its type, so a failure
        // message names the type that failed.
        List<InstallOutcome> outcomes = service.install(store, List.of(new InstallRequest("loinc", loinc),
                new InstallRequest("snomed", snomed.getParent().getParent()), new InstallRequest("whodrug", whoDrug),
                new InstallRequest("medrt", medRt), new InstallRequest("neoplasm", neoplasm)),
                new Options(false, false, true), null);
        outcomes.forEach(o -> assertEquals(Status.INSTALLED, o.status(), o.type() + ": " + o.message()));
        assertEquals(Map.of("loinc", "2.78", "snomed", "2025-01-01", "whodrug", "2025-03-01", "medrt", "2025-01-06",
                "neoplasm", "2025-02-03"), DictionaryInstallService.selectedVersions(store));
        // The doubled quotes come back as single quotes, and the line break inside the quoted
        // field stays in the text.
        assertEquals("{\"code\":\"9999-1\",\"text\":\"Name, with \\\"quotes\\\"\\non two lines\"}",
                term(read(store, "loinc", "2.78"), "9999-1"));
        assertEquals("{\"code\":\"404684003\",\"text\":\"Clinical finding (finding)\",\"parents\":[\"138875005\"]}",
                term(read(store, "snomed", "2025-01-01"), "404684003"));
        JsonNode who = read(store, "whodrug", "2025-03-01");
        assertEquals("{\"code\":\"00020001001\",\"text\":\"PARACETAMOL\",\"level\":\"DRUG\",\"parents\":[\"N02BE\"]}",
                term(who, "00020001001"));
        assertEquals("{\"code\":\"N02BE\",\"text\":\"ANILIDES\",\"level\":\"ATC4\",\"parents\":[\"N02B\"]}", term(who, "N02BE"));
        assertEquals("{\"code\":\"N0000000002\",\"text\":\"Opioid [EPC]\",\"parents\":[\"N0000000001\"]}",
                term(read(store, "medrt", "2025-01-06"), "N0000000002"));
        assertEquals("{\"code\":\"C9305\",\"text\":\"Malignant Neoplasm\",\"parents\":[\"C3262\"]}",
                term(read(store, "neoplasm", "2025-02-03"), "C9305"));
    }

    @Test
    void dryRunWritesNothing() throws IOException {
        Path store = tmp.resolve("store");
        // Dry run still reads the distribution, so the outcome reports version 27.0. It is
        // SKIPPED, and the store folder is never created.
        InstallOutcome outcome = installOne(store, "meddra", meddra(), new Options(true, false, true));
        assertEquals(Status.SKIPPED, outcome.status());
        assertEquals("27.0", outcome.version());
        assertTrue(Files.notExists(store), outcome.message());
    }

    @Test
    void skipInstalledDeclinesAnInstalledVersion() throws IOException {
        Path store = tmp.resolve("store");
        // Skip installed is on and set default is off. The first call installs; the second finds
        // 27.0 already present.
        Options options = new Options(false, true, false);
        assertEquals(Status.INSTALLED, installOne(store, "meddra", meddra(), options).status());
        InstallOutcome again = installOne(store, "meddra", meddra(), options);
        assertEquals(Status.SKIPPED, again.status());
        assertTrue(again.message().contains("27.0 is already installed"), again.message());
    }

    @Test
    void skipsWhatHasNoSourceAndRefusesAnEmptyDistribution() throws IOException {
        Path empty = Files.createDirectories(tmp.resolve("empty"));
        // The three requests are an unknown type, whodrug with no folder, and meddra with an empty
        // folder. Outcomes come back in request order: the first two are skipped and only the
        // empty folder fails.
        List<InstallOutcome> outcomes = service.install(tmp.resolve("store"), List.of(new InstallRequest("bogus", null),
                new InstallRequest("whodrug", null), new InstallRequest("meddra", empty)), new Options(false, false, false), null);
        assertEquals(List.of(Status.SKIPPED, Status.SKIPPED, Status.FAILED), outcomes.stream().map(InstallOutcome::status).toList());
        assertEquals("Unknown dictionary type 'bogus'.", outcomes.get(0).message());
        assertTrue(outcomes.get(1).message().contains("supplied under your own licence"), outcomes.get(1).message());
        // The failure for the empty folder names the release file it could not find.
        assertTrue(outcomes.get(2).message().contains("meddra_release.asc"), outcomes.get(2).message());
    }

    @Test
    void failedDownloadReportsTheProxyHint() throws IOException {
        // Binding port 0 lets the system pick a free port. Closing the socket leaves a port where
        // nothing is listening.
        int port;
        // A port bound and closed again refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // With no folder given, medrt is downloaded from the EVS base URL. The failure message
        // must carry the hint and the full source URL, which is the base plus MED-RT/.
        InstallOutcome outcome = withProperty(DictionaryInstallService.SP_EVS_BASE_URL, "http://127.0.0.1:" + port + "/",
                () -> installOne(tmp.resolve("store"), "medrt", null, new Options(false, false, false)));
        assertEquals(Status.FAILED, outcome.status());
        assertTrue(outcome.message().contains("the download host could not be reached"), outcome.message());
        assertTrue(outcome.message().contains("source: download http://127.0.0.1:" + port + "/MED-RT/"), outcome.message());
    }

    @Test
    void downloadsFromTheConfiguredUrl() throws IOException {
        // Builds the UNII archive in memory. The expected version 2026-02-26 matches the date in
        // the name of the entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("UNII_Records_26Feb2026.txt"));
            out.write("UNII\tDisplay Name\tRN\n7XU7A7DROE\tAMPHOTERICIN B\t1397-89-3\n".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/UNII_Data.zip", exchange -> {
            // The exact body length is sent before the body, so the response is not chunked.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Path store = tmp.resolve("store");
            InstallOutcome outcome = withProperty(DictionaryInstallService.SP_UNII_ARCHIVE_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/UNII_Data.zip",
                    () -> installOne(store, "unii", null, new Options(false, false, false)));
            assertEquals(Status.INSTALLED, outcome.status(), outcome.message());
            assertEquals("{\"code\":\"7XU7A7DROE\",\"text\":\"AMPHOTERICIN B\"}",
                    term(read(store, "unii", "2026-02-26"), "7XU7A7DROE"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server thread running.
            server.stop(0);
        }
    }

    /** A MedDRA MedAscii folder; PT 10000031 sits under HLT 21 (SOC 1) and HLT 22 (SOC 2, its primary SOC). */
    private Path meddra() throws IOException {
        Path dir = tmp.resolve("MedAscii");
        write(dir, "meddra_release.asc", "27.0$English$$$$");
        write(dir, "soc.asc", "10000001$Soc one$S1$", "10000002$Soc two$S2$");
        write(dir, "hlgt.asc", "10000011$Hlgt one$", "10000012$Hlgt two$");
        write(dir, "hlt.asc", "10000021$Hlt one$", "10000022$Hlt two$");
        // The fourth field names SOC 2 as this PT's primary SOC.
        write(dir, "pt.asc", "10000031$Headache$$10000002$");
        // The first LLT has the same code as its PT, and both LLTs name PT 10000031 as their
        // parent.
        write(dir, "llt.asc", "10000031$Headache$10000031$$$$$$$Y$", "10000041$Head pain$10000031$$$$$$$Y$");
        write(dir, "soc_hlgt.asc", "10000001$10000011$", "10000002$10000012$");
        write(dir, "hlgt_hlt.asc", "10000011$10000021$", "10000012$10000022$");
        write(dir, "hlt_pt.asc", "10000021$10000031$", "10000022$10000031$");
        return dir;
    }

    private InstallOutcome installOne(Path aStore, String aType, Path aPath, Options aOptions) throws IOException {
        // Only one request is sent, so the first outcome is the only one.
        return service.install(aStore, List.of(new InstallRequest(aType, aPath)), aOptions, null).getFirst();
    }

    private static Path write(Path aDir, String aName, String... aLines) throws IOException {
        Files.createDirectories(aDir);
        // Each line, including the last, ends with a newline.
        return Files.writeString(aDir.resolve(aName), String.join("\n", aLines) + "\n");
    }

    private static JsonNode read(Path aStore, String aType, String aVersion) throws IOException {
        // The install writes each dictionary to store/type/version/type.json.gz.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(
                aStore.resolve(aType).resolve(aVersion).resolve(aType + ".json.gz")))) {
            return MAPPER.readTree(in);
        }
    }

    /** The first term with the code, as JSON. */
    private static String term(JsonNode aDictionary, String aCode) {
        // Scans the terms array in order. orElseThrow fails the test when no term has the code.
        return StreamSupport.stream(aDictionary.get("terms").spliterator(), false)
                .filter(t -> aCode.equals(t.get("code").asText())).findFirst().orElseThrow().toString();
    }

    /**
     * Unlike Supplier, this interface lets the lambda throw IOException.
     */
    private interface Install {
        InstallOutcome run() throws IOException;
    }

    private static InstallOutcome withProperty(String aKey, String aValue, Install aInstall) throws IOException {
        // The previous value is saved so that finally can restore it, or clear the property if it
        // was unset before.
        String old = System.getProperty(aKey);
        System.setProperty(aKey, aValue);
        try {
            return aInstall.run();
        } finally {
            if (old == null) {
                System.clearProperty(aKey);
            } else {
                System.setProperty(aKey, old);
            }
        }
    }
}
