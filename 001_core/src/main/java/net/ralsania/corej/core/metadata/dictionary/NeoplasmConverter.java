package net.ralsania.corej.core.metadata.dictionary;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The NCIt Neoplasm Core from its tab-separated text file ({@code Neoplasm_Core.txt}, with a header):
 * the NCIt concept code ({@code Code}) and preferred term ({@code NCIt PT}) of each concept and, where
 * the file has a parent column, the parent concept codes. The release is the date in the file or
 * folder name, else the file's date (a download carries the server's date of the file).
 */
public final class NeoplasmConverter implements DictionaryConverter {

    /**
     * The code column must hold C followed by digits only.
     */
    private static final Pattern NCIT_CODE = Pattern.compile("C\\d+");

    @Override
    public String type() {
        return "neoplasm";
    }

    @Override
    public ConvertedDictionary convert(Path aRoot, String aName) throws IOException {
        Path file = DistributionFiles.require(aRoot, ".*neoplasm.*\\.(txt|tsv)", "NCIt Neoplasm Core file"
                + " (Neoplasm_Core.txt)");
        // Each list names the headers accepted for the code, preferred-term and parent columns. A
        // file with no parent column gives terms with no parents.
        return new ConvertedDictionary(type(), DistributionFiles.dateVersion(aRoot, aName, file), List.of(),
                DistributionFiles.tabTable(file, NCIT_CODE, List.of("Code", "NCIt Code", "Concept Code"),
                        List.of("NCIt PT", "NCIt Preferred Term", "Preferred Term", "Preferred Name"),
                        List.of("Parent Code", "Parent Codes", "NCIt Code of Parent", "Parents")));
    }
}
