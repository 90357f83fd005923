package net.ralsania.corej.core.exec;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.metadata.ICodeList;

import org.jspecify.annotations.Nullable;

/**
 * Access to dataset and variable metadata.
 * <p>
 * Provides the metadata layer for expression evaluation: which variables a
 * domain requires/expects, the variable order, custom-domain detection, and
 * codelist terms.
 */
public interface MetadataProvider {

    /**
     * The declared class of a dataset. Default {@code null}: no declared
     * class known.
     */
    default @Nullable String getDeclaredDatasetClass(String datasetName) {
        // Implementations that know dataset classes override this; callers must handle null.
        return null;
    }

    /**
     * The declared subclasses of a dataset. Default empty.
     */
    default List<String> getDeclaredSubClasses(String datasetName) {
        // Overriding this also changes getDefineDeclaredSubClasses unless that method is
        // overridden too.
        return List.of();
    }

    /**
     * The subclasses the Define-XML declares for a dataset.
     * By default the same as {@link #getDeclaredSubClasses}.
     */
    default @Nullable List<String> getDefineDeclaredSubClasses(String datasetName) {
        // Delegates, so a provider without Define-XML data reports its general subclasses.
        return getDeclaredSubClasses(datasetName);
    }

    /**
     * Returns the required variables for a domain.
     *
     * @param domain CDISC domain code (e.g., "DM", "AE", "SV")
     * @return list of required variable names
     */
    List<String> getRequiredVariables(String domain);

    /**
     * Returns the expected variables for a domain.
     *
     * @param domain CDISC domain code (e.g., "DM", "AE", "SV")
     * @return list of expected variable names
     */
    List<String> getExpectedVariables(String domain);

    /**
     * Whether the provider answers the structure-keyed variable lookups.
     * Default {@code false}.
     */
    default boolean supportsStructureKeyedVariables() {
        // Callers should check this before relying on the structure-keyed lookups below.
        return false;
    }

    /**
     * Whether the provider's library is unavailable. Default {@code false}.
     */
    default boolean isLibraryUnavailable() {
        // False by default, so the library is treated as available.
        return false;
    }

    /**
     * Whether the provider holds no controlled terminology (no CT package loaded). Default {@code false}.
     */
    default boolean isTerminologyUnavailable() {
        return false;
    }

    /**
     * The required variables for a structure and its subclasses.
     *
     * @param structureToken the structure
     * @param subclassTokens the subclass tokens
     * @return the variable names, or {@code null} when not answerable
     *         (the default)
     */
    default @Nullable List<String> getRequiredVariablesForStructure(String structureToken,
            List<String> subclassTokens) {
        // Null means "not answerable", which is distinct from an empty list of variables.
        return null;
    }

    /**
     * The expected variables for a structure and its subclasses; {@code null}
     * when not answerable (the default).
     */
    default @Nullable List<String> getExpectedVariablesForStructure(String structureToken,
            List<String> subclassTokens) {
        // Null likewise means "not answerable", not "no expected variables".
        return null;
    }

    /**
     * The product tokens for which structure-keyed variables are declared.
     * Default empty.
     */
    default List<String> declaredStructureKeyedProducts() {
        return List.of();
    }

    /**
     * Returns the expected variable order for a domain.
     *
     * @param domain CDISC domain code
     * @return list of variable names in order
     */
    List<String> getColumnOrder(String domain);

    /** A published variable's label and data type. */
    record PublishedVariable(@Nullable String label, @Nullable String dataType) {}

    /**
     * Every published variable with the given name. Default empty.
     */
    default List<PublishedVariable> getPublishedVariablesByName(String variableName) {
        // An empty list means no published variable of that name is known.
        return List.of();
    }

    /**
     * Gets key variables for a domain.
     * <p>
     * Default returns empty list if not implemented.
     *
     * @param domain CDISC domain code
     * @return list of key variable names, or empty list
     */
    default List<String> getKeyVariables(String domain) {
        // The empty default is a valid answer, never null.
        return List.of();
    }

    /**
     * Gets all dataset names.
     *
     * @return list of dataset names, or empty list
     */
    default List<String> getDatasetNames() {
        return List.of();
    }

    /**
     * Whether the provider declares a dataset of this name. Default
     * {@code false}.
     */
    default boolean declaresDataset(String datasetName) {
        // False by default, even for names listed elsewhere.
        return false;
    }

    /**
     * Gets the CDISC domain code declared for a dataset name.
     *
     * @param datasetName dataset name (e.g., "dm", "SUPPAE")
     * @return CDISC domain code, or null if not found
     */
    default @Nullable String getDeclaredDatasetDomain(String datasetName) {
        // Null means the dataset's domain is not found.
        return null;
    }

    /**
     * Gets the standard.
     *
     * @return the standard, or null when unknown
     */
    @Nullable String getStandard();

    /**
     * Gets the standard's variable names. Default {@code null}.
     */
    default @Nullable List<String> getStandardVariableNames() {
        // Null means the standard's variable names are unknown, not that there are none.
        return null;
    }

    /**
     * Gets the standard's dataset names. Default {@code null}.
     */
    default @Nullable List<String> getStandardDatasetNames() {
        // Null means unknown, as for the variable names.
        return null;
    }

    /**
     * Checks if a domain is a custom domain.
     *
     * @param domain CDISC domain code (e.g., "XY", "ZZ")
     * @return true if custom domain, false if standard or not found
     */
    boolean isDomainCustom(String domain);

    /**
     * Gets codelist terms for a codelist name.
     *
     * @param codelistName codelist identifier (e.g., "C66731")
     * @return list of submission values
     */
    List<String> getCodelistTerms(String codelistName);

    /**
     * Get a strong-typed ICodeList object.
     *
     * @param aCodelistName The codelist name.
     * @return An optional object that either contains an ICodeList object
     *      or is empty when the codelist name is not known.
     */
    default Optional<ICodeList> getCodelist(String aCodelistName) {
        // Empty by default, as if every codelist name were unknown.
        return Optional.empty();
    }

    /**
     * Return all codelists related to a QRS class with the given role.
     *
     * @param aQrsClass The QRS class name.
     * @param aRole The role.
     * @return A list of the related codelists; may be empty.
     */
    default List<ICodeList> getCodelistsOfClass(String aQrsClass, String aRole) {
        return List.of();
    }

    /**
     * Returns a map of all metadata associated with a variable
     * within a given domain.
     *
     * @param domain CDISC domain code (e.g., "DM", "AE")
     * @param variable variable name (e.g., "USUBJID", "AETERM")
     * @return map of the variable's metadata attributes; empty if no metadata
     *      is found for that domain/variable combination.
     */
    Map<String, String> getVariableMetadata(String domain, String variable);

    /**
     * Get metadata attributes of a variable within a dataset using
     * the containing structures and subclasses.
     * <p>
     * By default the same as {@link #getVariableMetadata(String, String)}.
     *
     * @param aTable The data table
     * @param aStructures The dataset's structures
     * @param aSubclasses The dataset's subclasses
     * @param aDomain The dataset domain
     * @param aVariable The variable name
     * @return A map of the variable's metadata attributes; empty if none found.
     */
    default Map<String, String> getVariableMetadata(IDataTable aTable, List<String> aStructures,
                List<String> aSubclasses, String aDomain, String aVariable) {
        // Table, structures and subclasses are ignored by default; only domain and variable decide
        // the result.
        return getVariableMetadata(aDomain, aVariable);
    }

    /**
     * Gets the column order for a domain and its structures.
     * <p>
     * By default the same as {@link #getColumnOrder(String)}.
     *
     * @param aStructures The dataset's structures.
     * @param aSubclasses The dataset's subclasses.
     * @param aDomain     CDISC domain code
     * @return list of variable names in order
     */
    default List<String> getColumnOrderForStructures(List<String> aStructures,
            List<String> aSubclasses, String aDomain) {
        // Structures and subclasses are ignored by default.
        return getColumnOrder(aDomain);
    }

    /**
     * Metadata of a variable of a domain absent from the implementation
     * guide. Default empty.
     *
     * @param aTable    The input data table.
     * @param aResolver The dataset resolver.
     * @param aDomain   The domain.
     * @param aVariable The variable name.
     * @return A map with the metadata attributes.
     */
    default Map<String, String> getIgAbsentVariableMetadata(IDataTable aTable,
            DatasetResolver aResolver, String aDomain, String aVariable) {
        // Empty by default; the table and resolver are not consulted.
        return Map.of();
    }

    /**
     * Retrieves all variable metadata for a specific domain.
     *
     * @param domain CDISC domain code (e.g., "DM", "AE")
     * @return list of variable metadata maps, or empty list if domain not found
     */
    List<Map<String, String>> getDomainVariables(String domain);

    /**
     * Retrieves all variable metadata for a model. Default empty.
     *
     * @param domain the domain
     * @return list of variable metadata maps, or empty list
     */
    default List<Map<String, String>> getModelVariables(String domain) {
        return List.of();
    }

    /**
     * Gets the published controlled terminology package IDs.
     *
     * @return list of package IDs, or empty list (never null)
     */
    default List<String> getPublishedCtPackages() {
        return List.of();
    }

    /**
     * Values of a codelist attribute in a controlled terminology package.
     *
     * @param aCtPackageId Package ID.
     * @param aCtAttribute Attribute name.
     * @return The attribute values; empty if none.
     */
    default List<String> getCodelistAttribute(String aCtPackageId, String aCtAttribute) {
        return List.of();
    }

    /**
     * Gets dataset-level metadata for a given domain.
     *
     * @param domain CDISC domain code (e.g., "DM", "AE")
     * @return map with all available dataset-level metadata (may be empty if not found)
     */
    Map<String, String> getDatasetMetadata(String domain);

    /**
     * Returns the value of {@code isExtensible} for a codelist.
     *
     * @param aOid codelist Oid
     * @return value of isExtensible
     */
    Optional<Boolean> isCodelistExtensible(String aOid);

    /**
     * Returns a mapping between the submission values to the code value of a
     * specific variable's codelist. Default empty.
     *
     * @param domain   The domain
     * @param variable The variable/column name of the variable which has a codelist
     * @return A non-null, possibly empty map
     */
    default Map<String, String> getCodelistCodeMap(String domain, String variable) {
        return Map.of();
    }

    /**
     * The Define-XML version. Default {@code null}.
     *
     * @return the version, or null when absent
     */
    default @Nullable String getDefineVersion() {
        return null;
    }

    /**
     * The model variables for the given table. Default {@code null}.
     *
     * @param aTable The given table.
     * @param aResolver The dataset resolver.
     * @return List of model variable names or null.
     */
    default @Nullable List<String> getStandardModelVariables(IDataTable aTable,
            DatasetResolver aResolver) {
        // Null means no model variables are known for this table.
        return null;
    }

    /**
     * Detailed list of model variables. Default {@code null}.
     *
     * @param aTable The given table.
     * @param aResolver The dataset resolver.
     * @return List of maps with the available attributes, or null.
     */
    default @Nullable List<Map<String, String>> getStandardModelVariablesDetailed(
            IDataTable aTable, DatasetResolver aResolver) {
        return null;
    }

    /**
     * Detailed list of model variables for the given model class. Default
     * {@code null}.
     *
     * @param aTable The given table.
     * @param aResolver The dataset resolver.
     * @param aModelClass The model class name.
     * @return List of maps, or null.
     */
    default @Nullable List<Map<String, String>> getStandardModelVariablesForClass(
            IDataTable aTable, DatasetResolver aResolver, String aModelClass) {
        return null;
    }

    /**
     * Variable metadata of a model class. Default empty.
     */
    default List<Map<String, String>> getModelVariablesForClass(String aModelClass) {
        return List.of();
    }

    /**
     * Detailed list of standard variables. Default {@code null}.
     */
    default @Nullable List<Map<String, String>> getStandardVariablesDetailed(
            IDataTable aTable, DatasetResolver aResolver) {
        return null;
    }

    /** Dataset class of one domain. Default null = unknown. */
    default @Nullable String getDatasetClass(String aDomain) {
        return null;
    }

    /** Dataset class by member name and domain. Default: domain-keyed. */
    default @Nullable String getDatasetClass(@Nullable String aMemberName, String aCdiscDomain) {
        // The member name is ignored by default, so it may be null.
        return getDatasetClass(aCdiscDomain);
    }

    /** Dataset class by member name, domain and the actual columns. Default:
     *  the member-name and domain form. */
    default @Nullable String getDatasetClass(@Nullable String aMemberName, String aCdiscDomain,
            @Nullable Set<String> aActualColumns) {
        // The actual columns are ignored by default; each overload narrows down to the
        // domain-keyed form.
        return getDatasetClass(aMemberName, aCdiscDomain);
    }
}
