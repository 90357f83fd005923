package net.ralsania.corej.core.metadata.dictionary;

import static net.ralsania.corej.core.metadata.dictionary.DistributionFiles.field;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.ralsania.corej.core.metadata.dictionary.ConvertedDictionary.Term;

/**
 * MedDRA from the ASCII files of its distribution (the MedAscii folder): {@code $}-separated
 * records in {@code soc.asc}, {@code hlgt.asc}, {@code hlt.asc} (code, name, ...), {@code pt.asc}
 * (code, name, -, primary SOC code, ...), {@code llt.asc} (code, name, PT code, ...), the links
 * {@code soc_hlgt.asc}, {@code hlgt_hlt.asc}, {@code hlt_pt.asc} (broader code, narrower code), and the
 * release in the first field of {@code meddra_release.asc}.
 */
public final class MedDraConverter implements DictionaryConverter {

    /**
     * Levels from broadest to narrowest.
     */
    private static final List<String> LEVELS = List.of("SOC", "HLGT", "HLT", "PT", "LLT");
    private static final Pattern CODE = Pattern.compile("\\d{8}");
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+");

    @Override
    public String type() {
        return "meddra";
    }

    @Override
    public ConvertedDictionary convert(Path aRoot, String aName) throws IOException {
        // The release file is read first, so a missing or malformed one fails before the large
        // files are read.
        String version = version(file(aRoot, "meddra_release.asc"));
        Map<String, List<String>> hlgtParents = links(aRoot, "soc_hlgt.asc");
        Map<String, List<String>> hltParents = links(aRoot, "hlgt_hlt.asc");
        Map<String, List<String>> ptParents = links(aRoot, "hlt_pt.asc");
        List<Term> terms = new ArrayList<>();
        level(aRoot, "soc.asc", "SOC", f -> List.of(), terms);
        level(aRoot, "hlgt.asc", "HLGT", f -> hlgtParents.getOrDefault(field(f, 0), List.of()), terms);
        level(aRoot, "hlt.asc", "HLT", f -> hltParents.getOrDefault(field(f, 0), List.of()), terms);
        // A PT sits under several HLTs; the one on the path to the PT's primary SOC comes first.
        level(aRoot, "pt.asc", "PT", f -> ptParents.getOrDefault(field(f, 0), List.of()).stream()
                .sorted(Comparator.comparing((String hlt) -> hltParents.getOrDefault(hlt, List.of()).stream()
                        .noneMatch(hlgt -> hlgtParents.getOrDefault(hlgt, List.of()).contains(field(f, 3)))))
                .toList(), terms);
        // Field 2 of an LLT record is its PT code, the LLT's only parent.
        level(aRoot, "llt.asc", "LLT", f -> List.of(field(f, 2)), terms);
        return new ConvertedDictionary(type(), version, LEVELS, terms);
    }

    private static Path file(Path aRoot, String aName) throws IOException {
        return DistributionFiles.require(aRoot, Pattern.quote(aName), "MedDRA file " + aName
                + " (the MedAscii folder of a MedDRA release)");
    }

    private static String version(Path aRelease) throws IOException {
        List<String> found = new ArrayList<>();
        // Every record's first field is collected, but only the first record's is used.
        DistributionFiles.rows(aRelease, '$', false, false, (f, record) -> found.add(field(f, 0)));
        if (found.isEmpty() || !VERSION.matcher(found.getFirst()).matches()) {
            throw DistributionFiles.malformed(aRelease, 1, "expected the MedDRA version, such as 27.0, first");
        }
        return found.getFirst();
    }

    /** Narrower code to its broader codes, in file order. */
    private static Map<String, List<String>> links(Path aRoot, String aName) throws IOException {
        Path file = file(aRoot, aName);
        Map<String, List<String>> parents = new HashMap<>();
        // Link files are not passed to requireRows, so an empty link file only leaves the narrower
        // level without parents.
        DistributionFiles.rows(file, '$', false, false, (f, record) -> {
            if (!CODE.matcher(field(f, 0)).matches() || !CODE.matcher(field(f, 1)).matches()) {
                throw DistributionFiles.malformed(file, record, "expected two 8-digit MedDRA codes");
            }
            // Keyed by the narrower code in field 1; its broader codes from field 0 are kept in
            // file order.
            parents.computeIfAbsent(field(f, 1), k -> new ArrayList<>()).add(field(f, 0));
        });
        return parents;
    }

    private static void level(Path aRoot, String aName, String aLevel, Function<String[], List<String>> aParents,
            List<Term> aTerms) throws IOException {
        Path file = file(aRoot, aName);
        DistributionFiles.requireRows(DistributionFiles.rows(file, '$', false, false, (f, record) -> {
            // One record without a valid code or a name fails the whole level.
            if (!CODE.matcher(field(f, 0)).matches() || field(f, 1).isEmpty()) {
                throw DistributionFiles.malformed(file, record, "expected an 8-digit MedDRA code and a name");
            }
            aTerms.add(new Term(field(f, 0), field(f, 1), aLevel, aParents.apply(f)));
        }), file);
    }
}
