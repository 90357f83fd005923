/*
 * Adds CORE conformance checking, Define-XML conformance checking, dictionary management and
 * metadata-cache seeding to the local library manager. The CORE picker methods build the property
 * list and choice lists that a caller fills in. runCoreCheck then resolves an optional reference
 * library by name among the other open libraries and runs a fresh CoreEngineRunner. Both check
 * runs attach the returned report to the library before returning it. Dictionary and cache methods
 * pick a configured location over the default one and hand each request to a new service instance.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTableManager;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * The local {@link LocalDataTableManager} extended with the CORE conformance
 * check, the Define-XML conformance check, dictionary management and metadata
 * cache seeding.
 *
 * <p>The CORE check properties are built by {@link CoreCheckProperties}; the
 * CORE engine itself is run through {@link CoreEngineRunner}.</p>
 *
 * <p>A run attaches the resulting {@link ValidationReport} to the opened library
 * so the report viewer can list it.</p>
 */
public class CoreLocalDataTableManager extends LocalDataTableManager {

    private static final System.Logger LOGGER = System.getLogger(CoreLocalDataTableManager.class.getName());

    @Override
    public List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary)
            throws IOException {
        // The metadata library is optional here: a failure to get it is only logged at DEBUG
        // level, and null is passed on so CoreCheckProperties can build its list without it.
        IMetadataLibrary mdl = null;
        try {
            mdl = getMetadataLibrary(aLibrary);
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.DEBUG,
                    "No metadata library available for CORE properties: " + ex.getMessage());
        }
        // Offer the other already-open libraries as cross-library reference
        // candidates. The primary library is excluded by URI; blank names skipped.
        URI ownUri = aLibrary != null ? URI.create(aLibrary.getUri()) : null;
        // distinct() compares exact strings while sorting ignores case. For example, other
        // libraries named "sdtm", "ADaM", "ADaM" and " " yield ["ADaM", "sdtm"], but "adam" and
        // "ADaM" would both stay.
        List<String> otherNames = streamOpenLibraries()
                .filter(lib -> ownUri == null || !ownUri.equals(lib.getUri()))
                .map(IDataTableLibrary::getName)
                .filter(n -> n != null && !n.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        // The sorted name list supplies the candidates offered for the reference-library property
        // that resolveReferenceLibrary later reads back.
        return CoreCheckProperties.buildFor(mdl, otherNames);
    }

    @Override
    public List<LabeledOption> getCoreCheckRuleOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException {
        // Rule choices are computed only from the values the user has entered so far, so they can
        // change as other properties change.
        return CoreEngineRunner.resolveRuleOptionsForPicker(aCurrentValues);
    }

    @Override
    public List<LabeledOption> getCoreCheckPackageOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) {
        // Package choices likewise depend only on the current property values.
        return CoreEngineRunner.resolvePackageOptionsForPicker(aCurrentValues);
    }

    @Override
    public List<LabeledOption> getCoreCheckMetadataProductOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException {
        // Metadata-product choices likewise come only from the current property values.
        return CoreEngineRunner.resolveMetadataProductOptionsForPicker(aCurrentValues);
    }

    @Override
    public List<LabeledOption> getCoreCheckTableOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException {
        // Every member of the library, labelled as "NAME - Description" when a
        // label is present, sorted by name.
        return getLibraryMembers(aLibrary).map(m -> {
            // The option value is the bare member name; only the display text carries the label.
            String name = m.getName();
            String label = m.getLabel();
            // Worked example: a member "DM" labelled "Demographics" shows as "DM - Demographics",
            // and a null or blank label shows just "DM".
            String display = label != null && !label.isBlank() ? name + " - " + label : name;
            return new LabeledOption(name, display);
        }).sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.value(), b.value())).toList();
    }

    @Override
    public ValidationReport runCoreCheck(IDataTableLibraryRef aLibrary,
            Map<Property, String> aProperties,
            @Nullable ILoadingProgressListener aProgressListener) throws IOException {
        // The local ref is obtained before the engine runs because its underlying library is the
        // target for the report once the run finishes.
        LocalDataTableLibraryRef ref = asLocalRef(aLibrary);
        // Resolve the optional cross-library reference (by its library name)
        // among the other open libraries; absent name → single-library run.
        IDataTableLibraryRef referenceRef = resolveReferenceLibrary(aLibrary, aProperties);
        // A new runner is built for each run and given this manager. The reference ref is null
        // when no reference library name was set.
        ValidationReport report = new CoreEngineRunner(this)
                .run(aLibrary, referenceRef, aProperties, aProgressListener);
        // The report is attached only after run returns normally. If the engine throws, nothing is
        // attached and the IOException reaches the caller.
        attachLibraryReport(ref.getLibrary(), report);
        return report;
    }

    @Override
    public boolean supportsDefineCheck(IDataTableLibraryRef aLibrary) {
        // The Define-XML conformance check runs only on a local define.xml
        // file, decided by its file name, not its content.
        return aLibrary != null && DefineCheckRunner.isDefineLibrary(aLibrary.getUri());
    }

    @Override
    public ValidationReport runDefineCheck(IDataTableLibraryRef aLibrary,
            Map<Property, String> aProperties) throws IOException {
        LocalDataTableLibraryRef ref = asLocalRef(aLibrary);
        // This is the same test supportsDefineCheck applies, so a library that reported support
        // always yields a non-null path here.
        Path defineXml = DefineCheckRunner.toLocalPath(aLibrary.getUri());
        if (defineXml == null) {
            // Any other URI, such as an http one or a file not named define.xml, is rejected
            // before the runner is created.
            throw new IOException("Not a local define.xml library: " + aLibrary.getUri());
        }
        ValidationReport report = new DefineCheckRunner().run(defineXml);
        attachLibraryReport(ref.getLibrary(), report);
        return report;
    }

    // Dictionary management delegates to the install / query services.

    @Override
    public List<DictionaryType> getDictionaryTypes() {
        return DictionaryInstallService.types();
    }

    @Override
    public Path getDictionaryStore() {
        // A configured store takes precedence, and the default store is used only when none is
        // configured.
        Path configured = DictionaryStoreLocator.configuredStore();
        return configured != null ? configured : DictionaryStoreLocator.defaultStore();
    }

    @Override
    public Map<String, String> getDictionarySelectedVersions(Path aStore) {
        return DictionaryInstallService.selectedVersions(aStore);
    }

    @Override
    public List<String> getDictionaryInstalledVersions(Path aStore, String aType) {
        return DictionaryInstallService.installedVersions(aStore, aType);
    }

    @Override
    public String getDictionaryLicenceNotice(String aType) {
        return DictionaryInstallService.licenceNotice(aType);
    }

    @Override
    public List<InstallOutcome> installDictionaries(Path aStore, List<InstallRequest> aRequests,
            Options aOptions, @Nullable Consumer<InstallOutcome> aProgress) throws IOException {
        // Each install call uses its own service instance. The optional progress consumer receives
        // the outcomes, and the full outcome list is returned at the end.
        return new DictionaryInstallService().install(aStore, aRequests, aOptions, aProgress);
    }

    @Override
    public boolean canSeedMetadataCache() {
        // This manager can always seed the metadata cache, unlike managers that return false here.
        return true;
    }

    @Override
    public Path getMetadataCacheDir() {
        Path configured = MetadataCacheLocator.configuredCache();
        // As with the dictionary store, a configured cache directory wins over the default one.
        return configured != null ? configured : MetadataCacheLocator.defaultCache();
    }

    @Override
    public SeedOutcome seedMetadataCache(SeedRequest aRequest,
            @Nullable BooleanSupplier aAbortRequested) throws IOException {
        // The abort supplier may be null, which the service receives unchanged; seeding runs in a
        // new service instance per call.
        return new MetadataCacheSeedService().seed(aRequest, aAbortRequested);
    }

    /**
     * Maps the reference-library name from {@code aProperties} to one of the
     * other open libraries, or {@code null} when absent (single-library run).
     */
    private @Nullable IDataTableLibraryRef resolveReferenceLibrary(IDataTableLibraryRef aPrimary,
            Map<Property, String> aProperties) throws IOException {
        // A missing or blank name means a single-library run, and null is returned without looking
        // at the open libraries.
        String refName = CoreCheckProperties.get(aProperties, CoreCheckProperties.REFERENCE_LIBRARY);
        if (refName == null || refName.isBlank()) {
            return null;
        }
        URI primaryUri = aPrimary != null ? URI.create(aPrimary.getUri()) : null;
        // Matching uses the exact, case-sensitive library name, and the primary library is
        // excluded by URI. Naming the primary itself therefore fails below, and if two other
        // libraries share the name the first in stream order wins.
        IDataTableLibrary match = streamOpenLibraries()
                .filter(lib -> primaryUri == null || !primaryUri.equals(lib.getUri()))
                .filter(lib -> refName.equals(lib.getName()))
                .findFirst()
                .orElse(null);
        if (match == null) {
            // A name that was set but matches no other open library is an error rather than a
            // silent fall-back to a single-library run.
            throw new IOException(
                    "Reference library not found among open libraries: " + refName);
        }
        // The wrapping ref is built around the matched library with no metadata, so the engine
        // receives the reference library through the same ref type as the primary.
        return LocalDataTableLibraryRef.builder().manager(this).library(match)
                .metaData(null).build();
    }
}
