// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.rule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The rule corpus: one JSON rule per {@code *.json} file of a folder. */
public final class RuleRepository {

    public static final String ENV = "COREJ_DEFINE_RULES_DIR";
    public static final String PROPERTY = "corej.define.rules.dir";

    private RuleRepository() {
    }

    /**
     * The rules of the folder named by -Dcorej.define.rules.dir, else by COREJ_DEFINE_RULES_DIR, in file-name order.
     *
     * @throws IllegalStateException when neither is set, the folder does not exist or holds no rule file
     * @throws UncheckedIOException when a rule file cannot be read
     */
    public static List<ConformanceRule> loadDefault() {
        String dir = System.getProperty(PROPERTY);
        if (dir == null || dir.isBlank()) {
            dir = System.getenv(ENV);
        }
        if (dir == null || dir.isBlank()) {
            throw new IllegalStateException("No Define-XML rule corpus is configured.");
        }
        Path folder = Path.of(dir.strip());
        if (!Files.isDirectory(folder)) {
            throw new IllegalStateException("The Define-XML rule corpus folder " + folder + " does not exist.");
        }
        ObjectMapper mapper = new ObjectMapper();
        List<ConformanceRule> rules = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                try {
                    rules.add(mapper.readValue(file.toFile(), ConformanceRule.class));
                } catch (IOException ex) {
                    throw new UncheckedIOException("Rule file " + file + " cannot be read: " + ex.getMessage(), ex);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("The rule corpus folder " + folder + " cannot be listed.", ex);
        }
        if (rules.isEmpty()) {
            throw new IllegalStateException("The Define-XML rule corpus folder " + folder + " holds no *.json rule.");
        }
        return List.copyOf(rules);
    }
}
