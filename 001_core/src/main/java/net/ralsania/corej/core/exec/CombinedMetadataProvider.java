/*
 * Answers every metadata question from one of two sources: what the study declares (dataset class,
 * subclasses, domain, dataset names, key variables, declared datasets) from the Define-XML
 * provider, and everything else, the standard's variables, codelists, model, CT packages and
 * library availability, from the library provider. The declared answers never fall back to the
 * library. With no Define-XML they give null, false or an empty list. The Define-XML version is
 * the one answer that draws on both sources: the document's own version first, then the run's
 * setting.
 */
package net.ralsania.corej.core.exec;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.corej.core.gen.DefineXMLProvider;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * The metadata a run hands to the evaluator: the standard metadata of the library provider, and what the study
 * declares from its Define-XML when it has one (declared datasets, classes, domains, keys, the Define-XML version).
 *
 * @param library               the standard metadata
 * @param define                the study's Define-XML, null when the study has none
 * @param defineVersionSetting  the run's Define-XML Version setting, used when the document names no version
 */
public record CombinedMetadataProvider(MetadataProvider library, @Nullable DefineXMLProvider define,
        @Nullable String defineVersionSetting) implements MetadataProvider {

    /**
     * Null both when the study has no Define-XML and when the Define-XML provider has no class for
     * the name; callers cannot tell these apart here.
     */
    @Override
    public @Nullable String getDeclaredDatasetClass(String aDatasetName) {
        return define == null ? null : define.getDeclaredClass(aDatasetName);
    }

    @Override
    public List<String> getDeclaredSubClasses(String aDatasetName) {
        return define == null ? List.of() : define.getDeclaredSubClasses(aDatasetName);
    }

    /**
     * The short-circuit keeps a study without Define-XML from reaching the provider and answers
     * false.
     */
    @Override
    public boolean declaresDataset(String aDatasetName) {
        return define != null && define.declaresDataset(aDatasetName);
    }

    @Override
    public @Nullable String getDeclaredDatasetDomain(String aDatasetName) {
        return define == null ? null : define.getDeclaredDomain(aDatasetName);
    }

    /**
     * Only the names the Define-XML declares; the library is not asked, so a study without
     * Define-XML lists no names here.
     */
    @Override
    public List<String> getDatasetNames() {
        return define == null ? List.of() : define.getDatasetNames();
    }

    /**
     * Key variables by domain come from the Define-XML alone; the standard's library is never
     * consulted for them.
     */
    @Override
    public List<String> getKeyVariables(String aDomain) {
        return define == null ? List.of() : define.getKeyVariables(aDomain);
    }

    /**
     * Falls back twice. A document whose MetaDataVersion names 2.1.0 gives 2.1.0. No Define-XML,
     * no MetaDataVersion, or a version left null gives defineVersionSetting, which may itself be
     * null.
     */
    @Override
    public @Nullable String getDefineVersion() {
        MetaDataVersion document = define == null ? null : define.metaDataVersion();
        String version = document == null ? null : document.getDefineVersion();
        return version != null ? version : defineVersionSetting;
    }

    /**
     * From here on, each method hands its arguments unchanged to the library provider and returns
     * its answer as it is; the Define-XML plays no part.
     */
    @Override
    public boolean isLibraryUnavailable() {
        return library.isLibraryUnavailable();
    }

    @Override
    public boolean isTerminologyUnavailable() {
        return library.isTerminologyUnavailable();
    }

    @Override
    public List<String> getRequiredVariables(String aDomain) {
        return library.getRequiredVariables(aDomain);
    }

    @Override
    public List<String> getExpectedVariables(String aDomain) {
        return library.getExpectedVariables(aDomain);
    }

    @Override
    public List<String> getColumnOrder(String aDomain) {
        return library.getColumnOrder(aDomain);
    }

    @Override
    public @Nullable String getStandard() {
        return library.getStandard();
    }

    @Override
    public boolean isDomainCustom(String aDomain) {
        return library.isDomainCustom(aDomain);
    }

    @Override
    public List<String> getCodelistTerms(String aCodelistName) {
        return library.getCodelistTerms(aCodelistName);
    }

    @Override
    public Map<String, String> getVariableMetadata(String aDomain, String aVariable) {
        return library.getVariableMetadata(aDomain, aVariable);
    }

    @Override
    public List<Map<String, String>> getDomainVariables(String aDomain) {
        return library.getDomainVariables(aDomain);
    }

    @Override
    public Map<String, String> getDatasetMetadata(String aDomain) {
        return library.getDatasetMetadata(aDomain);
    }

    @Override
    public Optional<Boolean> isCodelistExtensible(String aOid) {
        return library.isCodelistExtensible(aOid);
    }

    @Override
    public List<Map<String, String>> getModelVariables(String aDomain) {
        return library.getModelVariables(aDomain);
    }

    @Override
    public List<Map<String, String>> getModelVariablesForClass(String aModelClass) {
        return library.getModelVariablesForClass(aModelClass);
    }

    /**
     * The resolver is passed through so the library can read the study's other datasets; a null
     * result is the library's own.
     */
    @Override
    public @Nullable List<String> getStandardModelVariables(IDataTable aTable, DatasetResolver aResolver) {
        return library.getStandardModelVariables(aTable, aResolver);
    }

    @Override
    public List<String> getPublishedCtPackages() {
        return library.getPublishedCtPackages();
    }

    @Override
    public @Nullable String getDatasetClass(String aDomain) {
        return library.getDatasetClass(aDomain);
    }
}
