// Stand-in for the data-table browser's manager API (outside code; see README.md).
package net.ralsania.datatable.manager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * What the browser asks of a manager: its open libraries, their members and tables, and the jobs a manager offers
 * on a library (the conformance checks, dictionary management, metadata cache seeding).
 */
public interface IDataTableManager {

    /**
     * The open library whose {@link IDataTableLibraryRef#getUri()} is the given string, empty when none is open;
     * how a run that is handed a library URI gets back to the library.
     */
    Optional<IDataTableLibraryRef> findOpenLibrary(String aUri);

    /** The library's members, listed without reading their rows. */
    Stream<? extends ILibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * A handle on the member's table: only the named columns (null: all, in the member's order) and at most the
     * given number of rows (null: all).
     */
    IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable List<String> aColumns, @Nullable Long aRowLimit)
            throws IOException;

    /** Reads the table into memory. */
    IDataTable getDataTable(IDataTableRef aRef) throws IOException;

    // The jobs a manager offers on a library.

    List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary) throws IOException;

    List<LabeledOption> getCoreCheckRuleOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aCurrentValues)
            throws IOException;

    List<LabeledOption> getCoreCheckPackageOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues);

    List<LabeledOption> getCoreCheckMetadataProductOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException;

    List<LabeledOption> getCoreCheckTableOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aCurrentValues)
            throws IOException;

    ValidationReport runCoreCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties,
            @Nullable ILoadingProgressListener aProgressListener) throws IOException;

    boolean supportsDefineCheck(IDataTableLibraryRef aLibrary);

    ValidationReport runDefineCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties)
            throws IOException;

    List<DictionaryType> getDictionaryTypes();

    Path getDictionaryStore();

    Map<String, String> getDictionarySelectedVersions(Path aStore);

    List<String> getDictionaryInstalledVersions(Path aStore, String aType);

    String getDictionaryLicenceNotice(String aType);

    List<InstallOutcome> installDictionaries(Path aStore, List<InstallRequest> aRequests, Options aOptions,
            @Nullable Consumer<InstallOutcome> aProgress) throws IOException;

    boolean canSeedMetadataCache();

    Path getMetadataCacheDir();

    SeedOutcome seedMetadataCache(SeedRequest aRequest, @Nullable BooleanSupplier aAbortRequested)
            throws IOException;
}
