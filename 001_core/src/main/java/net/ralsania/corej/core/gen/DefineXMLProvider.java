package net.ralsania.corej.core.gen;

import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.define.MetaDataVersion;

import org.jspecify.annotations.Nullable;

/**
 * Dataset, variable, codelist and key metadata source. Only the abstract methods must be
 * implemented; every default reports optional data as unavailable, with null or an empty
 * collection.
 */
public interface DefineXMLProvider {

    Map<String, String> getDatasetMetadata(String datasetName);

    /**
     * The dataset's declared class. Null when the provider cannot supply classes.
     */
    default @Nullable String getDeclaredClass(String datasetName) {
        return null;
    }

    /**
     * Declared sub-classes of a dataset. Empty when the provider cannot supply them.
     */
    default List<String> getDeclaredSubClasses(String datasetName) {
        return List.of();
    }

    List<Map<String, String>> getVariables(String datasetName);

    List<Map<String, String>> getCodelistTerms(String datasetName);

    List<String> getDatasetNames();

    List<String> getKeyVariables(String datasetName);

    /**
     * Whether the dataset is declared at all. Defaults to the metadata probe:
     * declared datasets carry their attributes.
     */
    default boolean declaresDataset(String datasetName) {
        // A dataset declared with no attributes reads as undeclared here unless the implementation
        // overrides this probe.
        return !getDatasetMetadata(datasetName).isEmpty();
    }

    /**
     * The domain the dataset declares, or null when none is available.
     */
    default @Nullable String getDeclaredDomain(String datasetName) {
        return null;
    }

    /**
     * The parsed {@code MetaDataVersion} element, or null when the provider
     * cannot expose one.
     */
    default @Nullable MetaDataVersion metaDataVersion() {
        return null;
    }

    /**
     * Declared versions of external dictionaries, keyed by dictionary name.
     */
    default Map<String, String> externalDictionaryVersions() {
        return Map.of();
    }

    /**
     * The controlled-terminology packages the metadata declares. Empty when
     * nothing is declared or the provider cannot expose them.
     */
    default List<CtStandardRef> declaredCtPackages() {
        return List.of();
    }
}
