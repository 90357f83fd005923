package net.ralsania.corej.core.metadata.dictionary;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A coding dictionary converted from its distribution: the one form all seven converters produce
 * and the installer stores as {@code <store>/<type>/<version>/<type>.json.gz} (gzip-compressed UTF-8
 * JSON). The CORE run's dictionary reader reads this form:
 *
 * <pre>{@code
 * {
 *   "type": "meddra",
 *   "version": "27.0",
 *   "levels": ["SOC", "HLGT", "HLT", "PT", "LLT"],
 *   "terms": [
 *     {"code": "10019211", "text": "Headache", "level": "PT", "parents": ["10019233", "10027653"]},
 *     {"code": "10019211", "text": "Headache", "level": "LLT", "parents": ["10019211"]}
 *   ]
 * }
 * }</pre>
 *
 * <ul>
 *   <li>{@code type}: the lower-case type id ({@code meddra}, {@code whodrug}, {@code loinc},
 *       {@code snomed}, {@code medrt}, {@code unii}, {@code neoplasm}), also the store folder.
 *   <li>{@code version}: the release, also the version folder: MedDRA and LOINC as they number
 *       their releases ({@code 27.0}, {@code 2.78}), date-stamped releases as {@code yyyy-MM-dd}.
 *   <li>{@code levels}: the dictionary's levels, broadest first; only where it has levels
 *       (MedDRA: SOC, HLGT, HLT, PT, LLT; WHODrug: ATC1 to ATC4, DRUG).
 *   <li>{@code terms}: every term, with {@code code} and {@code text} as published; {@code level}
 *       where the dictionary has levels (a code is unique within its level, MedDRA gives a PT and
 *       its LLT the same code); {@code parents}, omitted when empty, the codes of the broader terms
 *       the term sits under (in a dictionary with levels, terms of a broader level), the primary
 *       one first where the dictionary marks one (MedDRA's primary SOC path).
 * </ul>
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"type", "version", "levels", "terms"})
public record ConvertedDictionary(String type, String version, List<String> levels, List<Term> terms) {

    /** One term of the dictionary. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonPropertyOrder({"code", "text", "level", "parents"})
    public record Term(String code, String text, @Nullable String level, List<String> parents) {

        /** A term of a dictionary without levels and hierarchy. */
        public Term(String aCode, String aText) {
            // With no level and no parents, NON_EMPTY leaves both out of the written JSON.
            this(aCode, aText, null, List.of());
        }
    }

    /** A version must be usable as a folder name on every platform. */
    private static final Pattern FOLDER_SAFE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Checks what the converter read: refuses a dictionary that cannot be stored and returns what
     * is odd but usable, for the install report.
     */
    List<String> check(String aProvenance) throws IOException {
        // A version must start with a letter or digit, have at most 64 characters, and contain no
        // separator. Names like .. or a path are refused before the version names a folder. 27.0
        // and 2024-03-01 pass.
        if (!FOLDER_SAFE.matcher(version).matches()) {
            throw new IOException("The " + type + " version '" + version + "' read from " + aProvenance
                    + " cannot name a folder. The distribution's release file or name is not as published.");
        }
        // An empty distribution is refused here, not stored as an empty dictionary.
        if (terms.isEmpty()) {
            throw new IOException("No " + type + " terms were read from " + aProvenance
                    + ". Choose the folder (or zip archive) holding the distribution as it was published.");
        }
        // Codes are pooled across levels. A MedDRA LLT naming its PT's shared code resolves,
        // whatever the level.
        Set<String> codes = new HashSet<>();
        terms.forEach(t -> codes.add(t.code()));
        // This counts references, not terms: a term with two unknown parents adds 2.
        long unresolved = terms.stream().flatMap(t -> t.parents().stream()).filter(p -> !codes.contains(p)).count();
        // Orphans are counted only in a dictionary with levels. Terms of the broadest level may
        // have no parent, while a term with a null level and no parents counts as an orphan.
        long orphans = levels.isEmpty() ? 0
                : terms.stream().filter(t -> !levels.getFirst().equals(t.level()) && t.parents().isEmpty()).count();
        List<String> warnings = new ArrayList<>();
        if (unresolved > 0) {
            warnings.add(type + " " + version + ": " + unresolved + " parent references name no term of the distribution");
        }
        if (orphans > 0) {
            warnings.add(type + " " + version + ": " + orphans + " terms below the " + levels.getFirst()
                    + " level have no parent");
        }
        // The list is empty when nothing odd was found.
        return warnings;
    }

    /** Writes the JSON form described above and closes the stream. */
    void write(OutputStream aOut) throws IOException {
        MAPPER.writeValue(aOut, this);
    }
}
