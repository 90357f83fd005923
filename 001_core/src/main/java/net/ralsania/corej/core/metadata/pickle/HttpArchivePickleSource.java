/*
 * Fetches a repository archive once and exposes one sub-folder of it as a local pickle cache. The
 * first resolve creates a temporary work folder, downloads the zip into it, copies the matching
 * entries into a cache folder, deletes the zip and remembers the cache path. Later calls return
 * that path until close removes the work folder and resets both fields; a resolve after that
 * downloads again. Both methods are synchronized because they share the work and extracted state.
 */
package net.ralsania.corej.core.metadata.pickle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;

/**
 * The pickle cache inside a repository archive: {@link #resolve()} downloads {@code <repoUrl>/archive/<ref>.zip},
 * extracts only {@code subPath} (below the archive's top folder) into a temporary folder and returns it;
 * {@link #close()} deletes that folder.
 */
public final class HttpArchivePickleSource implements PickleSource {

    private final String repoUrl;
    private final String ref;
    private final String subPath;
    private final @Nullable HttpClient client;
    private final @Nullable Path workRoot;
    /**
     * Set as soon as the temporary folder exists, so close also removes whatever a failed resolve
     * left behind.
     */
    private @Nullable Path work;
    /**
     * Non-null only after a complete extraction; it marks a finished resolve and is what later
     * calls return.
     */
    private @Nullable Path extracted;

    /**
     * @param aClient   the HTTP client to download with, or null for one that follows redirects
     * @param aWorkRoot where the temporary folder is made, or null for {@code java.io.tmpdir}
     */
    public HttpArchivePickleSource(String aRepoUrl, String aRef, String aSubPath, @Nullable HttpClient aClient,
            @Nullable Path aWorkRoot) {
        // Drops one trailing slash so the archive URL built in resolve gets no double slash before
        // /archive/.
        repoUrl = aRepoUrl.endsWith("/") ? aRepoUrl.substring(0, aRepoUrl.length() - 1) : aRepoUrl;
        ref = aRef;
        // Strips all leading and trailing slashes and adds one, so '/resources/cache' becomes
        // 'resources/cache/' and the prefix test in resolve matches only that whole folder, not a
        // sibling such as 'resources/cache2'.
        subPath = aSubPath.replaceAll("^/+|/+$", "") + "/";
        client = aClient;
        workRoot = aWorkRoot;
    }

    @Override
    public synchronized Path resolve() throws IOException {
        if (extracted != null) {
            return extracted;
        }
        work = workRoot == null ? Files.createTempDirectory("corej-pickles-")
                : Files.createTempDirectory(workRoot, "corej-pickles-");
        Path archive = work.resolve("archive.zip");
        URI uri = URI.create(repoUrl + "/archive/" + ref + ".zip");
        HttpClient http = client != null ? client
                : HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        try {
            HttpResponse<Path> response = http.send(HttpRequest.newBuilder(uri).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(archive));
            if (response.statusCode() != 200) {
                throw new IOException("Downloading the pickle archive " + uri + " answered HTTP "
                        + response.statusCode() + "; check that the ref " + ref + " exists in " + repoUrl);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Download of " + uri + " interrupted");
        } finally {
            // Only a client built here is closed; a supplied one stays with the caller.
            if (client == null) {
                http.close();
            }
        }
        Path out = work.resolve("cache");
        int files = 0;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (ZipEntry entry : zip.stream().toList()) {
                // Entries sit below one top folder named after the repository and ref.
                String name = entry.getName().substring(entry.getName().indexOf('/') + 1);
                if (entry.isDirectory() || !name.startsWith(subPath)) {
                    continue;
                }
                // Normalizing resolves '..' segments, so an entry whose path would land outside
                // the cache folder is rejected instead of written.
                Path target = out.resolve(name.substring(subPath.length())).normalize();
                if (!target.startsWith(out)) {
                    throw new IOException(uri + " holds an entry outside its folder: " + entry.getName());
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target);
                }
                files++;
            }
        }
        // The zip is removed before the empty check, so in either case the work folder keeps only
        // extracted files.
        Files.delete(archive);
        if (files == 0) {
            throw new IOException("The archive " + uri + " holds no " + subPath + "; check the ref and the sub-path");
        }
        extracted = out;
        return out;
    }

    @Override
    public Optional<String> provenance() {
        return Optional.of(repoUrl + "@" + ref);
    }

    @Override
    public synchronized void close() throws IOException {
        if (work != null) {
            try (Stream<Path> paths = Files.walk(work)) {
                // Reverse order puts each file before its parent folder, so every folder is
                // already empty when it is deleted.
                for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
            work = null;
            extracted = null;
        }
    }
}
