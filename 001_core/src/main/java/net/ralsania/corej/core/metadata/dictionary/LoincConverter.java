/*
 * Converts a LOINC release into a flat list of terms with no levels or parents. It finds
 * Loinc.csv, checks each data row's code and name, and collects the VersionLastChanged values
 * along the way. The release comes first from the distribution's name and file paths. Only when
 * none of them matches is it the highest collected change number.
 */
package net.ralsania.corej.core.metadata.dictionary;

import static net.ralsania.corej.core.metadata.dictionary.DistributionFiles.field;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.metadata.dictionary.ConvertedDictionary.Term;

/**
 * LOINC from the {@code Loinc.csv} table of its release (comma-separated, quoted, with a header):
 * {@code LOINC_NUM} as the code and {@code LONG_COMMON_NAME} (else {@code COMPONENT}) as the text. The
 * release is read from the folder, archive or file names ({@code Loinc_2.78}), else it is the latest
 * {@code VersionLastChanged} in the table.
 */
public final class LoincConverter implements DictionaryConverter {

    /**
     * find() lets the match sit anywhere in a name: "Loinc_2.78" or "LOINC-v2.80" captures 2.78 or
     * 2.80.
     */
    private static final Pattern NAMED_VERSION = Pattern.compile("(?i)loinc[ _-]?v?(\\d+\\.\\d+)");
    /**
     * A LOINC number is up to seven digits, a hyphen and one check digit, as in 2345-7.
     */
    private static final Pattern CODE = Pattern.compile("\\d{1,7}-\\d");
    /**
     * Compares dotted versions part by part as numbers, so 2.9 sorts before 2.10 ([2,9] against
     * [2,10]), where string order would put 2.9 last.
     */
    private static final Comparator<String> BY_NUMBERS = Comparator.comparing(
            (String v) -> Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray(), Arrays::compare);

    @Override
    public String type() {
        return "loinc";
    }

    @Override
    public ConvertedDictionary convert(Path aRoot, String aName) throws IOException {
        Path table = DistributionFiles.require(aRoot, "loinc\\.csv", "LOINC table Loinc.csv (LoincTable folder of a"
                + " LOINC release)");
        String[] header = DistributionFiles.header(table, ',', true);
        int code = DistributionFiles.column(header, table, "LOINC_NUM");
        int text = DistributionFiles.column(header, table, "LONG_COMMON_NAME", "COMPONENT");
        // Here -1 makes field() return empty text, which fails the numeric test below, so the
        // change list stays empty.
        int changed = DistributionFiles.optionalColumn(header, "VersionLastChanged");
        List<Term> terms = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        DistributionFiles.requireRows(DistributionFiles.rows(table, ',', true, true, (f, record) -> {
            if (!CODE.matcher(field(f, code)).matches() || field(f, text).isEmpty()) {
                throw DistributionFiles.malformed(table, record, "expected a LOINC code such as 2345-7 and its name");
            }
            terms.add(new Term(field(f, code), field(f, text)));
            // Keeping only dotted numbers means BY_NUMBERS never hands parseInt a part it rejects.
            if (field(f, changed).matches("\\d+(\\.\\d+)*")) {
                changes.add(field(f, changed));
            }
        }), table);
        for (String name : DistributionFiles.names(aRoot, aName)) {
            Matcher m = NAMED_VERSION.matcher(name);
            if (m.find()) {
                return new ConvertedDictionary(type(), m.group(1), List.of(), terms);
            }
        }
        // Reached only when no name carries a release; it fails when no row had a usable
        // VersionLastChanged.
        String latest = changes.stream().max(BY_NUMBERS).orElseThrow(() -> new IOException("The LOINC release of "
                + aRoot + " could not be told: neither its names (such as Loinc_2.78) nor Loinc.csv carry it."));
        return new ConvertedDictionary(type(), latest, List.of(), terms);
    }
}
