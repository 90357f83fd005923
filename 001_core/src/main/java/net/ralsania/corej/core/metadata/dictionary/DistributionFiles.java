package net.ralsania.corej.core.metadata.dictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.ralsania.corej.core.metadata.dictionary.ConvertedDictionary.Term;

import org.jspecify.annotations.Nullable;

/**
 * What the seven converters share: finding a distribution's files, reading its delimited text
 * files row by row and telling its release date from file and folder names.
 */
final class DistributionFiles {

    /** Receives one record of a delimited file with its record number (1 for the first). */
    @FunctionalInterface
    interface RowHandler {
        void row(String[] aFields, long aRecord) throws IOException;
    }

    /**
     * Each month takes three letters here, so a month's index divided by 3, plus 1, is its number:
     * "mar" sits at 6, and 6/3+1 = 3.
     */
    private static final String MONTH_NAMES = "janfebmaraprmayjunjulaugsepoctnovdec";
    /**
     * Matches a month's first three letters and any letters after them, so "Mar" and "March" both
     * match; iso reads only the first three.
     */
    private static final String MONTHS = "(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*";

    /** Release dates as distributions spell them, tried in this order. */
    private static final Pattern NUMERIC_DATE =
            Pattern.compile("(?<!\\d)((?:19|20)\\d\\d)[-._]?(0[1-9]|1[0-2])[-._]?(0[1-9]|[12]\\d|3[01])(?!\\d)");
    /**
     * Day, month and year with nothing between them, such as "15Mar2024" read as 2024-03-15. The
     * look-behind keeps the day from being the tail of a longer number or word.
     */
    private static final Pattern DAY_MONTH_YEAR =
            Pattern.compile("(?i)(?<![a-z0-9])(\\d{1,2})" + MONTHS + "((?:19|20)\\d\\d)(?!\\d)");
    /**
     * The day is optional: "March_2024" reads as 2024-03-01 and "Mar 15, 2024" as 2024-03-15. The
     * look-behind keeps the month from being the tail of another word.
     */
    private static final Pattern MONTH_DAY_YEAR =
            Pattern.compile("(?i)(?<![a-z])" + MONTHS + "[ _.-]*(?:(\\d{1,2})(?!\\d)[ _.,-]*)?((?:19|20)\\d\\d)(?!\\d)");

    private DistributionFiles() {
    }

    /** The regular files under {@code aRoot} (itself when it is a file), in path order. */
    static List<Path> files(Path aRoot) throws IOException {
        if (Files.isRegularFile(aRoot)) {
            return List.of(aRoot);
        }
        try (Stream<Path> walk = Files.walk(aRoot)) {
            // Sorting makes find return the same file on every run, whatever order the file system
            // lists them in.
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    /** The first file whose name fully matches {@code aRegex}, ignoring case; null when none does. */
    static @Nullable Path find(Path aRoot, String aRegex) throws IOException {
        Pattern pattern = Pattern.compile(aRegex, Pattern.CASE_INSENSITIVE);
        for (Path file : files(aRoot)) {
            // Only the file name is matched, so a file is found at any depth under the root.
            if (pattern.matcher(String.valueOf(file.getFileName())).matches()) {
                return file;
            }
        }
        return null;
    }

    /** As {@link #find}, but a missing file is an error naming what was looked for. */
    static Path require(Path aRoot, String aRegex, String aWhat) throws IOException {
        Path file = find(aRoot, aRegex);
        if (file == null) {
            throw new IOException("No " + aWhat + " was found in " + aRoot
                    + ". Choose the folder (or zip archive) holding the distribution as it was published.");
        }
        return file;
    }

    /** The first record of a delimited file: its column names. */
    static String[] header(Path aFile, char aSeparator, boolean aQuoted) throws IOException {
        try (BufferedReader in = open(aFile)) {
            String[] header = next(in, aSeparator, aQuoted);
            if (header == null) {
                throw new IOException(aFile + " is empty. The distribution is incomplete: download it again.");
            }
            return header;
        }
    }

    /**
     * Reads a delimited text file record by record, leaving out blank lines. {@code aQuoted}
     * files may quote fields (CSV: a field in double quotes may hold separators, line breaks
     * and doubled quotes); the others are split at every separator.
     *
     * @return the number of records handed on
     */
    static long rows(Path aFile, char aSeparator, boolean aQuoted, boolean aSkipHeader, RowHandler aHandler)
            throws IOException {
        long record = 0;
        long handed = 0;
        try (BufferedReader in = open(aFile)) {
            String[] fields;
            while ((fields = next(in, aSeparator, aQuoted)) != null) {
                record++;
                // Blank and header records still count, so the numbers in error messages stay the
                // record's position in the file.
                if ((record == 1 && aSkipHeader) || (fields.length == 1 && fields[0].isBlank())) {
                    continue;
                }
                aHandler.row(fields, record);
                handed++;
            }
        }
        return handed;
    }

    /** The index of the first of {@code aNames} in the header, ignoring case; -1 when none is there. */
    static int optionalColumn(String[] aHeader, String... aNames) {
        for (String name : aNames) {
            for (int i = 0; i < aHeader.length; i++) {
                // Header cells are stripped, so a name padded with spaces still matches.
                if (aHeader[i].strip().equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** As {@link #optionalColumn}, but a missing column is an error showing the header found. */
    static int column(String[] aHeader, Path aFile, String... aNames) throws IOException {
        int index = optionalColumn(aHeader, aNames);
        if (index < 0) {
            throw new IOException(aFile + " has no column " + String.join(" or ", aNames) + " (its columns are "
                    + String.join(", ", aHeader) + "). It is not the published layout of this dictionary.");
        }
        return index;
    }

    /** The stripped field, empty when the record is shorter. */
    static String field(String[] aFields, int aIndex) {
        // A negative index reads as empty, so a column that optionalColumn did not find reads as
        // absent and does not fail.
        return aIndex >= 0 && aIndex < aFields.length ? aFields[aIndex].strip() : "";
    }

    /** The error for a record that does not fit the published layout. */
    static IOException malformed(Path aFile, long aRecord, String aExpected) {
        return new IOException(aFile + ", record " + aRecord + ": " + aExpected
                + ". The file does not have the published layout: use the distribution as it was published.");
    }

    /** Refuses a file that yielded no terms. */
    static void requireRows(long aCount, Path aFile) throws IOException {
        if (aCount == 0) {
            throw new IOException(aFile + " holds no terms. The distribution is incomplete: download it again.");
        }
    }

    /** The distribution's name and the paths of its files, where releases put their version or date. */
    static List<String> names(Path aRoot, String aName) throws IOException {
        List<String> names = new ArrayList<>();
        names.add(aName);
        for (Path file : files(aRoot)) {
            // Relative paths keep the folders above the distribution out of the date search.
            names.add(aRoot.relativize(file).toString());
        }
        return names;
    }

    /** The first release date in the texts as yyyy-MM-dd (day 01 when only the month is given). */
    static @Nullable String isoDate(List<String> aTexts) {
        // All three patterns are tried on one text before moving to the next one, so the
        // distribution's name wins over its file paths.
        for (String text : aTexts) {
            Matcher m = NUMERIC_DATE.matcher(text);
            if (m.find()) {
                return m.group(1) + "-" + m.group(2) + "-" + m.group(3);
            }
            m = DAY_MONTH_YEAR.matcher(text);
            if (m.find()) {
                return iso(m.group(3), m.group(2), m.group(1));
            }
            m = MONTH_DAY_YEAR.matcher(text);
            if (m.find()) {
                return iso(m.group(3), m.group(1), m.group(2));
            }
        }
        return null;
    }

    /**
     * The release date in the distribution's names, else the data file's date (a download carries
     * the server's date of the file).
     */
    static String dateVersion(Path aRoot, String aName, Path aFile) throws IOException {
        String date = isoDate(names(aRoot, aName));
        // The modification time is read as a UTC day, so the version does not depend on the
        // machine's time zone.
        return date != null ? date
                : LocalDate.ofInstant(Files.getLastModifiedTime(aFile).toInstant(), ZoneOffset.UTC).toString();
    }

    /**
     * The terms of a tab-separated table with a header: a code and a text column (the first of the
     * names given that is present) and, when present, a column of parent codes separated by
     * {@code |}. The first row of a code wins; parent values that are not codes are left out.
     */
    static List<Term> tabTable(Path aFile, Pattern aCode, List<String> aCodeColumns, List<String> aTextColumns,
            List<String> aParentColumns) throws IOException {
        String[] header = header(aFile, '\t', false);
        int code = column(header, aFile, aCodeColumns.toArray(String[]::new));
        int text = column(header, aFile, aTextColumns.toArray(String[]::new));
        int parents = optionalColumn(header, aParentColumns.toArray(String[]::new));
        Map<String, Term> terms = new LinkedHashMap<>();
        requireRows(rows(aFile, '\t', false, true, (f, record) -> {
            // One row without a valid code or a text fails the whole file.
            if (!aCode.matcher(field(f, code)).matches() || field(f, text).isEmpty()) {
                throw malformed(aFile, record, "expected a code in " + header[code] + " and a name in " + header[text]);
            }
            // putIfAbsent keeps the first row of a repeated code; later rows are dropped, not
            // merged.
            terms.putIfAbsent(field(f, code), new Term(field(f, code), field(f, text), null,
                    Arrays.stream(field(f, parents).split("\\|")).map(String::strip)
                            .filter(p -> aCode.matcher(p).matches()).toList()));
        }), aFile);
        return List.copyOf(terms.values());
    }

    private static String iso(String aYear, String aMonth, @Nullable String aDay) {
        // "September" gives "sep" at index 24, and 24/3+1 = 9.
        int month = MONTH_NAMES.indexOf(aMonth.substring(0, 3).toLowerCase(Locale.ROOT)) / 3 + 1;
        // A date given only as month and year becomes the first of the month.
        int day = aDay == null ? 1 : Integer.parseInt(aDay);
        return String.format(Locale.ROOT, "%s-%02d-%02d", aYear, month, day);
    }

    private static BufferedReader open(Path aFile) throws IOException {
        // An InputStreamReader replaces bytes that are not UTF-8 instead of failing, so a name in
        // another encoding costs one character and not the whole install.
        return new BufferedReader(new InputStreamReader(Files.newInputStream(aFile), StandardCharsets.UTF_8), 1 << 16);
    }

    /**
     * Returns one record's fields, or null only at the end of the stream.
     */
    private static String @Nullable [] next(BufferedReader aIn, char aSeparator, boolean aQuoted) throws IOException {
        if (!aQuoted) {
            String line = aIn.readLine();
            // The limit of -1 keeps trailing empty fields, so indexes still fit rows that end in
            // empty columns. Pattern.quote is needed because separators such as '$' are regex
            // metacharacters.
            return line == null ? null : stripBom(line).split(Pattern.quote(String.valueOf(aSeparator)), -1);
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        boolean any = false;
        int c;
        while ((c = aIn.read()) != -1) {
            any = true;
            if (inQuotes) {
                if (c != '"') {
                    field.append((char) c);
                    continue;
                }
                // Reads one character ahead: a second quote is an escaped quote; anything else is
                // pushed back and handled as outside the quotes.
                aIn.mark(1);
                if (aIn.read() == '"') {
                    field.append('"');
                } else {
                    inQuotes = false;
                    aIn.reset();
                }
            } else if (c == aSeparator) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c == '"' && field.isEmpty()) {
                inQuotes = true;
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
        // Reached only at end of stream; an empty line still returns one empty field.
        if (!any) {
            return null;
        }
        fields.add(field.toString());
        // Removes a byte order mark so that the first header name matches.
        fields.set(0, stripBom(fields.get(0)));
        return fields.toArray(String[]::new);
    }

    private static String stripBom(String aText) {
        return aText.startsWith("\uFEFF") ? aText.substring(1) : aText;
    }
}
