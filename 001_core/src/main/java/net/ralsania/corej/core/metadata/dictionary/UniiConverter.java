package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * UNII from the tab-separated records file of the UNII data archive ({@code UNII_Records_<date>.txt},
 * else the names file {@code UNII_Names_<date>.txt}, in {@code UNII_Data.zip}): the {@code UNII} column as
 * the code and {@code Display Name} (older files: {@code PT}) as the text. The release is the date in
 * the file or archive name, else the file's date.
 */
public final class UniiConverter implements DictionaryConverter {

    /**
     * A UNII is ten upper-case letters or digits.
     */
    private static final Pattern UNII = Pattern.compile("[0-9A-Z]{10}");

    @Override
    public String type() {
        return "unii";
    }

    @Override
    public ConvertedDictionary convert(Path aRoot, String aName) throws IOException {
        // The records file is preferred. Otherwise any unii*.txt is taken, such as the names file.
        Path records = DistributionFiles.find(aRoot, "unii_records.*\\.txt");
        Path file = records != null ? records : DistributionFiles.require(aRoot, "unii.*\\.txt",
                "UNII records file (UNII_Records_<date>.txt of UNII_Data.zip)");
        return new ConvertedDictionary(type(), DistributionFiles.dateVersion(aRoot, aName, file), List.of(),
                DistributionFiles.tabTable(file, UNII, List.of("UNII"), List.of("Display Name", "PT"), List.of()));
    }
}
