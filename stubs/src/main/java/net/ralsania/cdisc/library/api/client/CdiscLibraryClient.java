// Stand-in for the CDISC Library API client (outside code; see README.md).
package net.ralsania.cdisc.library.api.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

/**
 * Reads JSON documents of the CDISC Library API. The base URL is {@code -D}{@value #API_URL_PROPERTY}, else the
 * environment variable {@value #API_URL_ENV}, else the public API; the API key is the environment variable
 * {@value #API_KEY_ENV}.
 */
public final class CdiscLibraryClient implements AutoCloseable {

    public static final String API_URL_PROPERTY = "corej.cdisc.library.apiUrl";
    public static final String API_URL_ENV = "CDISC_LIBRARY_API_URL";
    public static final String API_KEY_ENV = "CDISC_LIBRARY_API_KEY";
    static final String DEFAULT_API_URL = "https://library.cdisc.org/api";

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final String apiUrl;
    private final String apiKey;

    private CdiscLibraryClient(String aApiUrl, String aApiKey) {
        apiUrl = aApiUrl;
        apiKey = aApiKey;
    }

    /** The API base URL the client is configured with, without a trailing slash. */
    public static String getApiUrl() {
        String url = System.getProperty(API_URL_PROPERTY);
        if (url == null || url.isBlank()) {
            url = System.getenv(API_URL_ENV);
        }
        url = url == null || url.isBlank() ? DEFAULT_API_URL : url.strip();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** A client when an API key is configured, else empty. */
    public static Optional<CdiscLibraryClient> fromEnvironment() {
        String key = System.getenv(API_KEY_ENV);
        return key == null || key.isBlank() ? Optional.empty()
                : Optional.of(new CdiscLibraryClient(getApiUrl(), key.strip()));
    }

    public String apiUrl() {
        return apiUrl;
    }

    /** The body of {@code GET <apiUrl><aPath>}; anything but HTTP 200 throws. */
    public String get(String aPath) throws IOException {
        URI uri = URI.create(apiUrl + aPath);
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60))
                .header("api-key", apiKey).header("Accept", "application/json").GET().build();
        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("CDISC Library API " + uri + " answered HTTP " + response.statusCode()
                        + "; check " + API_KEY_ENV + " and " + API_URL_PROPERTY);
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("CDISC Library API request " + uri + " interrupted");
        }
    }

    @Override
    public void close() {
        http.close();
    }
}
