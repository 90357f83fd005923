package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.ralsania.corej.core.metadata.dictionary.ConvertedDictionary.Term;

import org.jspecify.annotations.Nullable;

/**
 * WHODrug Global from the fixed-width text files of the B3 format: the drug names of {@code DD.txt}
 * (drug code = drug record number, sequence number 1 and 2 in characters 1-11; drug name from
 * character 32), the ATC texts of {@code INA.txt} (ATC code in characters 1-7, its level in character
 * 8, text from character 9) and the drug-to-ATC assignments of {@code DDA.txt} (drug code in
 * characters 1-11, ATC code in characters 13-19). Drugs sit under their ATC codes, each ATC code under
 * the next shorter one. The release is the date in the folder, archive or file names, or in a
 * readme or release note beside the files.
 */
public final class WhoDrugConverter implements DictionaryConverter {

    /**
     * The level names here match the "ATC" + level values of INA.txt and the DRUG level of DD.txt.
     */
    private static final List<String> LEVELS = List.of("ATC1", "ATC2", "ATC3", "ATC4", "DRUG");
    /**
     * 6-digit drug record number, 2-digit sequence number 1 and 3-character sequence number 2: 11
     * characters, as sliced from 0 to 11.
     */
    private static final Pattern DRUG_CODE = Pattern.compile("\\d{6}\\d{2}[0-9A-Z]{3}");
    /**
     * This accepts ATC codes of 1, 3, 4, 5 and 7 characters, for example N, N02, N02B, N02BE and
     * N02BE01.
     */
    private static final Pattern ATC_CODE = Pattern.compile("[A-Z](\\d\\d([A-Z]([A-Z](\\d\\d)?)?)?)?");

    @Override
    public String type() {
        return "whodrug";
    }

    @Override
    public ConvertedDictionary convert(Path aRoot, String aName) throws IOException {
        Path dd = file(aRoot, "DD.txt");
        Path dda = file(aRoot, "DDA.txt");
        Path ina = file(aRoot, "INA.txt");
        Map<String, Term> atc = new LinkedHashMap<>();
        DistributionFiles.requireRows(lines(ina, (line, record) -> {
            String code = slice(line, 0, 7);
            // Character 8 holds the level. A line too short for it gets a blank, which fails the
            // 1-4 check.
            char level = line.length() > 7 ? line.charAt(7) : ' ';
            if (!ATC_CODE.matcher(code).matches() || level < '1' || level > '4' || slice(line, 8, line.length()).isEmpty()) {
                throw DistributionFiles.malformed(ina, record, "expected an ATC code, its level 1-4 and its text");
            }
            // An ATC code listed twice keeps the text of its last line.
            atc.put(code, new Term(code, slice(line, 8, line.length()), "ATC" + level, List.of()));
        }), ina);
        Map<String, List<String>> assigned = new HashMap<>();
        // DDA.txt may be empty: then every drug has no ATC parent.
        lines(dda, (line, record) -> {
            String drug = slice(line, 0, 11);
            String code = slice(line, 12, 19);
            if (!DRUG_CODE.matcher(drug).matches() || !ATC_CODE.matcher(code).matches()) {
                throw DistributionFiles.malformed(dda, record, "expected a drug code and an ATC code");
            }
            // Every assignment line is kept, so one drug may sit under several ATC codes.
            assigned.computeIfAbsent(drug, k -> new ArrayList<>()).add(code);
        });
        List<Term> terms = new ArrayList<>();
        for (Term term : atc.values()) {
            // For example, N02BE01 goes under N02BE if that code is in INA.txt, else N02B, N02 or
            // N. A code with none of these becomes a root.
            String parent = broader(term.code(), atc);
            terms.add(new Term(term.code(), term.text(), term.level(), parent == null ? List.of() : List.of(parent)));
        }
        // ATC terms come first in the list, drugs after them in DD.txt order.
        DistributionFiles.requireRows(lines(dd, (line, record) -> {
            String drug = slice(line, 0, 11);
            if (!DRUG_CODE.matcher(drug).matches() || slice(line, 31, line.length()).isEmpty()) {
                throw DistributionFiles.malformed(dd, record, "expected a drug code and, from character 32, a drug name");
            }
            terms.add(new Term(drug, slice(line, 31, line.length()), "DRUG", assigned.getOrDefault(drug, List.of())));
        }), dd);
        return new ConvertedDictionary(type(), version(aRoot, aName), LEVELS, terms);
    }

    private static Path file(Path aRoot, String aName) throws IOException {
        return DistributionFiles.require(aRoot, Pattern.quote(aName), "WHODrug B3 file " + aName
                + " (a C3-only distribution is not read; use the B3 files of the release)");
    }

    /** The nearest shorter ATC code that is in the file (ATC codes are 1, 3, 4, 5 and 7 characters). */
    private static @Nullable String broader(String aCode, Map<String, Term> aAtc) {
        for (int length : new int[] {5, 4, 3, 1}) {
            // The length must be shorter than the code, so a code is never its own parent.
            if (length < aCode.length() && aAtc.containsKey(aCode.substring(0, length))) {
                return aCode.substring(0, length);
            }
        }
        return null;
    }

    private static String version(Path aRoot, String aName) throws IOException {
        // Folder and archive names come before readme texts, so a date in a name is found first.
        List<String> texts = new ArrayList<>(DistributionFiles.names(aRoot, aName));
        for (Path file : DistributionFiles.files(aRoot)) {
            if (String.valueOf(file.getFileName()).matches("(?i).*(readme|release).*\\.txt")) {
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // Only the first 2000 characters of a readme or release note are searched for a
                // date.
                texts.add(text.substring(0, Math.min(2000, text.length())));
            }
        }
        String version = DistributionFiles.isoDate(texts);
        if (version == null) {
            throw new IOException("The WHODrug release of " + aRoot + " could not be told: name its folder after the"
                    + " release, such as 'WHODrug Global B3 Mar 1, 2025'.");
        }
        return version;
    }

    @FunctionalInterface
    private interface LineHandler {
        void line(String aLine, long aRecord) throws IOException;
    }

    private static long lines(Path aFile, LineHandler aHandler) throws IOException {
        // Fixed-width records: whole lines (split at '\0', which never occurs), sliced by position.
        return DistributionFiles.rows(aFile, '\0', false, false, (f, record) -> aHandler.line(f[0], record));
    }

    private static String slice(String aLine, int aFrom, int aTo) {
        // A start past the line's end gives "". Slices are stripped, so padding never reaches a
        // code or a text.
        return aFrom >= aLine.length() ? "" : aLine.substring(aFrom, Math.min(aTo, aLine.length())).strip();
    }
}
