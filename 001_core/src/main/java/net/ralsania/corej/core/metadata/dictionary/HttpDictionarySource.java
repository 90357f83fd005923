package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A public distribution downloaded at install time with the JDK's HTTP client, which honours the
 * JVM's proxy settings ({@code https.proxyHost}, {@code https.proxyPort}).
 */
public final class HttpDictionarySource implements DictionarySource {

    private static final System.Logger LOGGER = System.getLogger(HttpDictionarySource.class.getName());

    private final String url;

    private HttpDictionarySource(String aUrl) {
        this.url = aUrl;
    }

    /** MED-RT's XML release under the NCI EVS distribution base URL. */
    public static HttpDictionarySource medRt(String aEvsBase) {
        return new HttpDictionarySource(withSlash(aEvsBase) + "MED-RT/Core_MEDRT_XML.zip");
    }

    /** The NCIt Neoplasm Core text file under the NCI EVS distribution base URL. */
    public static HttpDictionarySource neoplasm(String aEvsBase) {
        return new HttpDictionarySource(withSlash(aEvsBase) + "NCI_Thesaurus/Neoplasm/Neoplasm_Core.txt");
    }

    /** The UNII data archive at the given URL. */
    public static HttpDictionarySource unii(String aArchiveUrl) {
        return new HttpDictionarySource(aArchiveUrl);
    }

    @Override
    public String provenance() {
        return "download " + url;
    }

    /**
     * Downloads into {@code aScratch}, keeping the file name of the URL. Network failures are
     * rethrown with the JDK's exception as the cause, so callers can tell a name-resolution
     * failure from an unreachable host.
     */
    @Override
    public Path fetch(Path aScratch) throws IOException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException ex) {
            throw new IOException("The download URL '" + url + "' is not valid. Correct the URL setting.", ex);
        }
        // An opaque URI has no path.
        String path = uri.getPath() == null ? "" : uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        // An empty name, or one starting with a dot (such as ".."), is not used as the file name;
        // the download goes to "download" in aScratch.
        Path target = aScratch.resolve(name.isEmpty() || name.startsWith(".") ? "download" : name);
        LOGGER.log(System.Logger.Level.INFO, "Downloading " + url);
        HttpResponse<Path> response;
        // The client is closed after its one request.
        try (HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build()) {
            // The body is written to target whatever the status, so an error page can land there
            // before the status check below.
            response = client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofFile(target));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("The download of " + url + " was interrupted.");
        } catch (IOException | IllegalArgumentException ex) {
            throw new IOException("Could not download " + url, ex);
        }
        // Only 200 is accepted; redirects have already been followed by this point.
        if (response.statusCode() != 200) {
            throw new IOException("Could not download " + url + ": the server answered HTTP " + response.statusCode()
                    + ". Check the URL setting, or download the distribution yourself and install it from its folder.");
        }
        // The server's date of the file stands in for the release date of a distribution that
        // carries none in its names.
        response.headers().firstValue("Last-Modified").ifPresent(date -> {
            try {
                // DistributionFiles.dateVersion reads this time back when the names carry no date.
                Files.setLastModifiedTime(target, FileTime.from(
                        ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()));
            } catch (IOException | DateTimeParseException ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "Ignoring Last-Modified '" + date + "': " + ex.getMessage());
            }
        });
        return target;
    }

    private static String withSlash(String aBase) {
        return aBase.endsWith("/") ? aBase : aBase + "/";
    }
}
