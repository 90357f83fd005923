package net.ralsania.corej.core;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;

/**
 * The engine's reach into the CDISC Library API: present only when an API key is configured. Lookups never throw;
 * a network or API failure is logged and answers an empty list, so a dialog still opens offline.
 */
public final class CoreLibraryAccess implements AutoCloseable {

    private static final System.Logger LOGGER = System.getLogger(CoreLibraryAccess.class.getName());

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** A CT package link: {@code /mdr/ct/packages/sdtmct-2024-09-27}. */
    private static final Pattern CT_PACKAGE = Pattern.compile(".*/mdr/ct/packages/([a-z][a-z0-9-]*ct-\\d{4}-\\d{2}-\\d{2})");
    /** An implementation guide link: {@code /mdr/sdtmig/3-4}, {@code /mdr/sendig/ar-1-0}. */
    private static final Pattern GUIDE = Pattern.compile(".*/mdr/([a-z][a-z0-9-]*ig)/([a-z0-9][a-z0-9.-]*)");

    private final CdiscLibraryClient client;

    private CoreLibraryAccess(CdiscLibraryClient aClient) {
        client = aClient;
    }

    /** Access when a CDISC Library API key is configured, else empty. */
    public static Optional<CoreLibraryAccess> openIfConfigured() {
        // Empty when fromEnvironment finds nothing configured. Otherwise the access holds the
        // client from here on and releases it in close().
        return CdiscLibraryClient.fromEnvironment().map(CoreLibraryAccess::new);
    }

    /** The published CT package ids, e.g. {@code sdtmct-2024-09-27}; empty when the API cannot be read. */
    public List<String> listCtPackageIds() {
        // The same package may be linked more than once in the document, so duplicates are
        // dropped. The ids sort by name and then by their yyyy-mm-dd stamp.
        return links("/mdr/ct/packages", CT_PACKAGE).stream().map(m -> m.group(1)).distinct().sorted().toList();
    }

    /** The API's implementation guides as product keys {@code standards/<guide>/<version>}. */
    public List<String> listImplementationGuideKeys() {
        // Not sorted: keys keep the order in which their hrefs appear in the document, first
        // occurrence kept.
        return links("/mdr/products", GUIDE).stream().map(m -> "standards/" + m.group(1) + "/" + m.group(2))
                .distinct().toList();
    }

    /** Every {@code href} of a document that matches the pattern. */
    private List<Matcher> links(String aPath, Pattern aLink) {
        try {
            JsonNode document = MAPPER.readTree(client.get(aPath));
            // findValues collects every href at any depth. matches() needs the whole link to fit,
            // so the leading .* lets any host or base path stand before /mdr.
            return document.findValues("href").stream().map(n -> aLink.matcher(n.asText()))
                    .filter(Matcher::matches).toList();
        } catch (IOException | RuntimeException e) {
            // Unchecked failures from the client are caught too, so no lookup ever throws. The
            // caller sees only the empty list.
            LOGGER.log(System.Logger.Level.WARNING, "The CDISC Library API " + client.apiUrl() + aPath
                    + " could not be read (" + e.getMessage() + "); check the network, the API key and -D"
                    + CdiscLibraryClient.API_URL_PROPERTY);
            return List.of();
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
