package net.ralsania.corej.core.metadata.pickle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.razorvine.pickle.Unpickler;

/**
 * The standards list of a pickle cache: {@value #DETAILS} holds a list of dicts, each naming a {@code standard} and
 * a {@code version}. Each becomes the product key {@code standards/<standard>/<version>} (lower case, dots of the
 * version as dashes), whose product pickle is {@code <standard>-<version>.pkl} beside it.
 */
public final class PickleStandards {

    private static final System.Logger LOGGER = System.getLogger(PickleStandards.class.getName());

    public static final String DETAILS = "standards_details.pkl";

    private static final String PREFIX = "standards/";
    /** One segment of the store's key grammar. */
    private static final Pattern SEGMENT = Pattern.compile("[a-z0-9][a-z0-9._-]*");

    private PickleStandards() {
    }

    /** The product keys of the cache in list order; a file that cannot be read throws. */
    public static List<String> keys(Path aPickleDir) throws IOException {
        // Checked up front so a wrong folder fails with a message naming the expected cache, not a
        // bare file-not-found.
        Path file = aPickleDir.resolve(DETAILS);
        if (!Files.isRegularFile(file)) {
            throw new IOException("No " + DETAILS + " in " + aPickleDir
                    + "; the folder must be the Python engine's pickle cache (resources/cache)");
        }
        if (!(unpickle(file) instanceof List<?> entries)) {
            throw new IOException(file + " holds no list of standards");
        }
        // A set, so entries that map to the same key collapse while the first one keeps its place:
        // "SDTMIG"/"3.4" and "sdtmig"/" 3.4 " both give standards/sdtmig/3-4.
        Set<String> keys = new LinkedHashSet<>();
        for (Object entry : entries) {
            // An entry that is not a dict, or whose member is not a string, gives "", which
            // SEGMENT rejects, so it ends up in the warning branch.
            String standard = entry instanceof Map<?, ?> m && m.get("standard") instanceof String s
                    ? s.strip().toLowerCase(Locale.ROOT) : "";
            String version = entry instanceof Map<?, ?> m && m.get("version") instanceof String v
                    ? v.strip().toLowerCase(Locale.ROOT).replace('.', '-') : "";
            if (SEGMENT.matcher(standard).matches() && SEGMENT.matcher(version).matches()) {
                keys.add(PREFIX + standard + "/" + version);
            } else {
                LOGGER.log(System.Logger.Level.WARNING, file + ": skipped an entry without a usable standard and "
                        + "version: " + entry);
            }
        }
        return List.copyOf(keys);
    }

    /** The product pickle of a key: {@code standards/sendig/ar-1-0} is {@code sendig-ar-1-0.pkl}. */
    static String fileOf(String aKey) {
        // Only valid for keys made by keys(), which all start with PREFIX.
        return aKey.substring(PREFIX.length()).replace('/', '-') + ".pkl";
    }

    static Object unpickle(Path aFile) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(aFile))) {
            return new Unpickler().load(in);
        } catch (RuntimeException e) {
            // The pickle reader throws more than its own exception for a file that is no pickle (plain text).
            throw new IOException(aFile + " is not a readable pickle: " + e.getMessage(), e);
        }
    }
}
