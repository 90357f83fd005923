package net.ralsania.corej.core.metadata.dictionary;

import static net.ralsania.corej.core.metadata.dictionary.DistributionFiles.field;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.ralsania.corej.core.metadata.dictionary.ConvertedDictionary.Term;

/**
 * SNOMED CT from the RF2 snapshot of a release (tab-separated, with a header): the active
 * concepts of {@code sct2_Concept_Snapshot_*.txt}, each named by its active fully specified name in
 * {@code sct2_Description_Snapshot-en_*.txt}, under the parents of its active IS-A relationships in
 * {@code sct2_Relationship_Snapshot_*.txt}. The release is the date in the concept file's name.
 */
public final class SnomedConverter implements DictionaryConverter {

    /**
     * The typeId of an IS-A relationship.
     */
    private static final String IS_A = "116680003";
    /**
     * The typeId of a fully specified name description.
     */
    private static final String FULLY_SPECIFIED_NAME = "900000000000003001";
    /**
     * RF2 ids here are 6 to 18 digits.
     */
    private static final Pattern ID = Pattern.compile("\\d{6,18}");

    @Override
    public String type() {
        return "snomed";
    }

    @Override
    public ConvertedDictionary convert(Path aRoot, String aName) throws IOException {
        Path conceptFile = file(aRoot, "sct2_Concept_Snapshot_.*\\.txt", "concept");
        Path descriptionFile = file(aRoot, "sct2_Description_Snapshot-en_.*\\.txt", "English description");
        Path relationshipFile = file(aRoot, "sct2_Relationship_Snapshot_.*\\.txt", "relationship");
        String version = DistributionFiles.isoDate(List.of(String.valueOf(conceptFile.getFileName())));
        if (version == null) {
            throw new IOException(conceptFile + " carries no release date in its name (such as _20250101.txt)."
                    + " Use the release files as they were published.");
        }
        Set<String> concepts = new LinkedHashSet<>();
        // The set keeps the concept file's order, and a concept id listed twice is kept once.
        read(conceptFile, List.of("id"), f -> concepts.add(f[0]));
        Map<String, String> names = new HashMap<>();
        Map<String, String> otherNames = new HashMap<>();
        read(descriptionFile, List.of("conceptId", "typeId", "term"),
                f -> (FULLY_SPECIFIED_NAME.equals(f[1]) ? names : otherNames).putIfAbsent(f[0], f[2]));
        Map<String, List<String>> parents = new HashMap<>();
        read(relationshipFile, List.of("sourceId", "typeId", "destinationId"), f -> {
            if (IS_A.equals(f[1])) {
                parents.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f[2]);
            }
        });
        List<Term> terms = new ArrayList<>();
        for (String concept : concepts) {
            // A concept named only in another language's description file is left out: this store
            // holds the English edition's names.
            String name = names.getOrDefault(concept, otherNames.get(concept));
            // A concept with no active description at all is left out.
            if (name != null) {
                terms.add(new Term(concept, name, null, parents.getOrDefault(concept, List.of())));
            }
        }
        return new ConvertedDictionary(type(), version, List.of(), terms);
    }

    private static Path file(Path aRoot, String aRegex, String aWhat) throws IOException {
        return DistributionFiles.require(aRoot, aRegex, "SNOMED CT " + aWhat + " snapshot file (Snapshot/Terminology"
                + " of an RF2 release)");
    }

    /** Hands on the named columns of each active row, checking the RF2 header and the first column's ids. */
    private static void read(Path aFile, List<String> aColumns, Consumer<String[]> aConsumer) throws IOException {
        String[] header = DistributionFiles.header(aFile, '\t', false);
        // The active column is looked up by header name, so column order in the file does not
        // matter.
        int active = DistributionFiles.column(header, aFile, "active");
        int[] index = new int[aColumns.size()];
        for (int i = 0; i < index.length; i++) {
            index[i] = DistributionFiles.column(header, aFile, aColumns.get(i));
        }
        DistributionFiles.requireRows(DistributionFiles.rows(aFile, '\t', false, true, (f, record) -> {
            // The id check runs on every row, inactive ones included, so one bad id fails the
            // whole file.
            if (!ID.matcher(field(f, index[0])).matches()) {
                throw DistributionFiles.malformed(aFile, record, "expected a SNOMED CT identifier in " + aColumns.get(0));
            }
            // Only rows whose active flag is exactly "1" are handed on.
            if ("1".equals(field(f, active))) {
                String[] values = new String[index.length];
                for (int i = 0; i < index.length; i++) {
                    values[i] = field(f, index[i]);
                }
                aConsumer.accept(values);
            }
        }), aFile);
    }
}
