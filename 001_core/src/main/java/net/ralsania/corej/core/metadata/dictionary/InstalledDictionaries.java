package net.ralsania.corej.core.metadata.dictionary;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import net.ralsania.datatable.dictionary.DictionaryStoreLocator;

import org.jspecify.annotations.Nullable;

/**
 * The coding dictionaries of a dictionary store as a run reads them: the version of each type is the run's setting,
 * else the one the store's {@value DictionaryInstaller#SELECTED_VERSIONS} binds; each dictionary is read from its
 * {@link ConvertedDictionary} form on first use and kept for the run.
 */
public final class InstalledDictionaries {

    private static final System.Logger LOGGER = System.getLogger(InstalledDictionaries.class.getName());

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path store;
    /** Lower-case type id to version. */
    private final Map<String, String> versions;
    /**
     * putIfAbsent on this map keeps one stored dictionary per type when two first calls load it at
     * the same time.
     */
    private final Map<String, Dictionary> loaded = new ConcurrentHashMap<>();

    private InstalledDictionaries(Path aStore, Map<String, String> aVersions) {
        store = aStore;
        versions = Map.copyOf(aVersions);
    }

    /**
     * Opens the run's store.
     *
     * @param aDictionariesDir the run's Dictionaries Directory; null for the store this application maintains
     * @param aVersions        the run's version per type id; blank values leave the store's binding
     * @throws IOException when a named directory does not exist
     */
    public static InstalledDictionaries open(@Nullable Path aDictionariesDir, Map<String, String> aVersions)
            throws IOException {
        // A named directory must exist; null instead falls back to the configured store, else the
        // default one.
        if (aDictionariesDir != null && !Files.isDirectory(aDictionariesDir)) {
            throw new IOException("The Dictionaries Directory " + aDictionariesDir + " does not exist. Set it to an"
                    + " existing dictionary store, or leave it blank to use the store this application maintains.");
        }
        Path store = aDictionariesDir != null ? aDictionariesDir
                : Objects.requireNonNullElse(DictionaryStoreLocator.configuredStore(),
                        DictionaryStoreLocator.defaultStore());
        Map<String, String> versions = new HashMap<>();
        Path selected = store.resolve(DictionaryInstaller.SELECTED_VERSIONS);
        if (Files.isRegularFile(selected)) {
            try (InputStream in = Files.newInputStream(selected)) {
                // Bindings from the file go in first; bind lower-cases their keys and skips blank
                // values.
                MAPPER.readTree(in).properties().forEach(e -> bind(versions, e.getKey(), e.getValue().asText()));
            } catch (IOException e) {
                // As the install dialog does: an unreadable binding file binds nothing, the run's settings still do.
                LOGGER.log(System.Logger.Level.WARNING, selected + " cannot be read (" + e.getMessage()
                        + "); only the check's dictionary versions are used.");
            }
        }
        // The run's settings go in after the file, so they override its bindings; blank ones leave
        // them in place.
        aVersions.forEach((type, version) -> bind(versions, type, version));
        return new InstalledDictionaries(store, versions);
    }

    private static void bind(Map<String, String> aVersions, String aType, @Nullable String aVersion) {
        if (aVersion != null && !aVersion.isBlank()) {
            // Keys are lower-cased and versions stripped, so lookups ignore case and surrounding
            // spaces.
            aVersions.put(aType.toLowerCase(Locale.ROOT), aVersion.strip());
        }
    }

    /** The version bound for a type, null when nothing names one. */
    public @Nullable String version(String aType) {
        return versions.get(aType.toLowerCase(Locale.ROOT));
    }

    /** Why a type cannot be read, for the skipped rule; null when its bound version is installed. */
    public @Nullable String notInstalledReason(String aType) {
        String type = aType.toLowerCase(Locale.ROOT);
        String version = versions.get(type);
        if (version == null) {
            return "No " + type + " version is selected: set the check's " + type + " version, or install one and"
                    + " bind it in " + store.resolve(DictionaryInstaller.SELECTED_VERSIONS) + ".";
        }
        Path file = fileOf(type, version);
        return Files.isRegularFile(file) ? null : type + " " + version + " is not installed (" + file + " is missing);"
                + " install it from Manage CDISC Dictionaries or choose an installed version.";
    }

    /**
     * The dictionary of a type, null when it is not installed ({@link #notInstalledReason} says why).
     *
     * @throws IOException when the installed file cannot be read
     */
    public @Nullable Dictionary dictionary(String aType) throws IOException {
        String type = aType.toLowerCase(Locale.ROOT);
        // Resolves the version and checks that its file exists before anything is read.
        if (notInstalledReason(type) != null) {
            return null;
        }
        Dictionary dictionary = loaded.get(type);
        if (dictionary == null) {
            try (InputStream in = new GZIPInputStream(Files.newInputStream(fileOf(type, versions.get(type))))) {
                dictionary = new Dictionary(MAPPER.readValue(in, ConvertedDictionary.class));
            }
            // Two first calls may both read the file; each returns what it read, and the map keeps
            // the first.
            loaded.putIfAbsent(type, dictionary);
        }
        return dictionary;
    }

    private Path fileOf(String aType, String aVersion) {
        // Layout: store/type/version/type.json.gz, such as meddra/27.0/meddra.json.gz.
        return store.resolve(aType).resolve(aVersion).resolve(aType + ".json.gz");
    }

    /**
     * One dictionary's terms. A level narrows a lookup to the terms of that level (PT, LLT, ...); null looks at every
     * level. Codes are compared as published, levels ignoring case.
     */
    public static final class Dictionary {

        private final ConvertedDictionary content;
        private final Map<String, List<ConvertedDictionary.Term>> byCode = new HashMap<>();
        private final Map<String, List<ConvertedDictionary.Term>> byText = new HashMap<>();

        Dictionary(ConvertedDictionary aContent) {
            content = aContent;
            for (ConvertedDictionary.Term term : aContent.terms()) {
                // A code may carry several terms, such as one per level, so each key holds a list
                // in load order.
                byCode.computeIfAbsent(term.code(), c -> new ArrayList<>()).add(term);
                // Keyed by folded text; case-sensitive checks narrow the candidates afterwards.
                byText.computeIfAbsent(fold(term.text()), t -> new ArrayList<>()).add(term);
            }
        }

        public String version() {
            return content.version();
        }

        public boolean hasCode(String aCode, @Nullable String aLevel) {
            return any(byCode, aCode.strip(), aLevel, t -> true);
        }

        public boolean hasText(String aText, @Nullable String aLevel, boolean aCaseSensitive) {
            // A case-sensitive lookup still goes through the folded key, then compares the
            // stripped text exactly.
            return any(byText, fold(aText), aLevel, t -> !aCaseSensitive || t.text().equals(aText.strip()));
        }

        public boolean hasCodeAndText(String aCode, String aText, @Nullable String aLevel, boolean aCaseSensitive) {
            return any(byCode, aCode.strip(), aLevel, t -> aCaseSensitive ? t.text().equals(aText.strip())
                    : fold(t.text()).equals(fold(aText)));
        }

        /** Whether the term of that code (and level) sits directly under the parent code. */
        public boolean hasParent(String aCode, @Nullable String aLevel, String aParentCode) {
            // A term with null parents never has a parent; the parent code is stripped, not
            // folded.
            return any(byCode, aCode.strip(), aLevel,
                    t -> t.parents() != null && t.parents().contains(aParentCode.strip()));
        }

        /** The text of the code's term, null when there is none. */
        public @Nullable String decode(String aCode, @Nullable String aLevel) {
            // With several matches, the first term in load order gives the text.
            return byCode.getOrDefault(aCode.strip(), List.of()).stream().filter(t -> atLevel(t, aLevel))
                    .map(ConvertedDictionary.Term::text).findFirst().orElse(null);
        }

        private static boolean any(Map<String, List<ConvertedDictionary.Term>> aIndex, String aKey,
                @Nullable String aLevel, Predicate<ConvertedDictionary.Term> aTest) {
            return aIndex.getOrDefault(aKey, List.of()).stream().anyMatch(t -> atLevel(t, aLevel) && aTest.test(t));
        }

        private static boolean atLevel(ConvertedDictionary.Term aTerm, @Nullable String aLevel) {
            // A term without a level matches only a lookup at every level (null).
            return aLevel == null || aLevel.equalsIgnoreCase(aTerm.level());
        }

        private static String fold(String aText) {
            return aText.strip().toLowerCase(Locale.ROOT);
        }
    }
}
