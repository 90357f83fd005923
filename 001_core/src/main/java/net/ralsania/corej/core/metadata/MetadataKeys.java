/*
 * String constants used as keys in metadata attribute maps, each a distinct upper-camel-case word
 * sequence. The private constructor means the class is never instantiated, so it only groups these
 * keys.
 */
package net.ralsania.corej.core.metadata;

public final class MetadataKeys {

    public static final String STANDARD_NAME = "StandardName";

    public static final String STANDARD_VERSION = "StandardVersion";

    // Controlled-terminology version, separate from STANDARD_VERSION.
    public static final String CT_VERSION = "CtVersion";

    public static final String IS_CUSTOM_DOMAIN = "IsCustomDomain";

    public static final String MODEL_VARIABLES = "ModelVariables";

    // Published controlled-terminology packages.
    public static final String PUBLISHED_CT_PACKAGES = "PublishedCtPackages";

    public static final String CLASS_NAME = "ClassName";

    public static final String DATASET_STRUCTURE = "DatasetStructure";

    public static final String CORE = "Core";

    public static final String ROLE = "Role";

    public static final String CODELIST = "Codelist";

    public static final String CODELIST_CONCEPT_ID = "CodelistConceptId";

    public static final String CODELIST_SUBMISSION_VALUE = "CodelistSubmissionValue";

    public static final String CODELIST_PREFERRED_TERM = "CodelistPreferredTerm";

    public static final String CODELIST_SYNONYMS = "CodelistSynonyms";

    public static final String TERM_SYNONYMS = "TermSynonyms";

    private MetadataKeys() {}
}
