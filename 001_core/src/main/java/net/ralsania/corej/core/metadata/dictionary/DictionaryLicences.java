package net.ralsania.corej.core.metadata.dictionary;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The licence or attribution notice of each dictionary, shown before install and stored beside
 * the converted dictionary, and the files its terms require to travel with a converted copy.
 */
public final class DictionaryLicences {

    /**
     * Keys are the lower-case type ids converters return. Map.of is immutable, and a null key
     * throws NullPointerException on lookup.
     */
    private static final Map<String, String> NOTICES = Map.of(
            "meddra", "MedDRA is the ICH medical terminology, maintained by its Maintenance and Support Services"
                    + " Organization (MSSO). Using it requires a MedDRA subscription: install only a distribution your"
                    + " organisation is licensed to use.",
            "whodrug", "WHODrug is maintained by the Uppsala Monitoring Centre (UMC). Using it requires a WHODrug"
                    + " licence: install only a distribution your organisation is licensed to use.",
            "snomed", "SNOMED CT is owned by SNOMED International. Using it requires a licence, from SNOMED"
                    + " International or through your country's National Release Centre: install only a release"
                    + " you are licensed to use.",
            "loinc", "LOINC is copyright Regenstrief Institute, Inc. and the LOINC Committee. It is free to use under"
                    + " the LOINC terms of use (https://loinc.org/license/), which you accepted with your loinc.org"
                    + " account when you downloaded it; its copyright notice stays with the converted copy.",
            "unii", "UNII codes and names are published by the U.S. Food and Drug Administration from its Global"
                    + " Substance Registration System. They are public and free to use; name the FDA as the source.",
            "medrt", "MED-RT is produced by the U.S. Department of Veterans Affairs and published through the NCI"
                    + " Enterprise Vocabulary Services. It is public and free to use; name the VA and NCI EVS as the"
                    + " source.",
            "neoplasm", "The Neoplasm Core is a subset of the NCI Thesaurus, published by the National Cancer"
                    + " Institute's Enterprise Vocabulary Services under the Creative Commons Attribution 4.0 licence:"
                    + " free to use when NCI EVS is credited as the source.");

    /** Notices the terms require beside any converted copy, by type. */
    private static final Map<String, Map<String, String>> EXTRA_FILES = Map.of(
            "loinc", Map.of("NOTICE.txt", "This dictionary holds content from LOINC (https://loinc.org), copyright"
                    + " Regenstrief Institute, Inc. and the LOINC Committee, available at no cost under the licence at"
                    + " https://loinc.org/license/.\n"),
            // The attribution licence asks that changes to the material be stated.
            "neoplasm", Map.of("ATTRIBUTION.txt", "Source: NCI Thesaurus Neoplasm Core, NCI Enterprise Vocabulary"
                    + " Services (https://evs.nci.nih.gov/), licensed under CC BY 4.0"
                    + " (https://creativecommons.org/licenses/by/4.0/). Changed: converted to JSON keeping the"
                    + " codes, preferred names and parent codes only.\n"));

    private DictionaryLicences() {
    }

    /** The notice of a dictionary type (lower-case id); null for an unknown type. */
    public static @Nullable String noticeFor(String aType) {
        // A type without a notice gets null, and the installer then writes no LICENCE.txt.
        return NOTICES.get(aType);
    }

    /** File name to content of the files to store beside the dictionary; empty when there are none. */
    public static Map<String, String> extraFilesFor(String aType) {
        // Only loinc and neoplasm have extra files; every other type gets an empty map, so nothing
        // extra is written.
        return EXTRA_FILES.getOrDefault(aType, Map.of());
    }
}
