// Stand-in for the data-table browser's local manager (outside code; see README.md).
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * The browser's manager of local libraries: a folder of Dataset-JSON 1.1 files or a single define.xml, opened by
 * {@link #openLibrary(Path)}. Members load on demand into in-memory tables; reports attached to a library are kept
 * and can be read back. The jobs of {@link IDataTableManager} are the subclass's.
 */
public abstract class LocalDataTableManager implements IDataTableManager {

    private static final System.Logger LOGGER = System.getLogger(LocalDataTableManager.class.getName());

    /** The table a {@link #getDataTableRef} call names. */
    private record TableRef(LocalDataTableLibrary.Member member, @Nullable List<String> columns,
            @Nullable Long rowLimit) implements IDataTableRef {
    }

    /** The open libraries by URI, in opening order; guarded by itself. */
    private final Map<URI, LocalDataTableLibraryRef> open = new LinkedHashMap<>();
    private final Map<URI, List<ValidationReport>> reports = new ConcurrentHashMap<>();

    public LocalDataTableManager() {
    }

    /**
     * Opens a folder of Dataset-JSON files or a define.xml file as a library; a location already open answers
     * its ref again.
     */
    public LocalDataTableLibraryRef openLibrary(Path aLocation) throws IOException {
        Path location = aLocation.toAbsolutePath().normalize();
        boolean folder = Files.isDirectory(location);
        if (!folder && !(Files.isRegularFile(location)
                && "define.xml".equals(location.getFileName().toString().toLowerCase(Locale.ROOT)))) {
            throw new IOException("Cannot open " + aLocation
                    + ": a library is a folder of Dataset-JSON files or a file named define.xml.");
        }
        synchronized (open) {
            return open.computeIfAbsent(location.toUri(), u -> {
                LOGGER.log(System.Logger.Level.INFO, "Opening library " + u);
                return LocalDataTableLibraryRef.builder().manager(this)
                        .library(new LocalDataTableLibrary(location, folder)).build();
            });
        }
    }

    @Override
    public Optional<IDataTableLibraryRef> findOpenLibrary(String aUri) {
        synchronized (open) {
            return open.values().stream().filter(r -> r.getUri().equals(aUri)).findFirst().map(r -> r);
        }
    }

    public Stream<IDataTableLibrary> streamOpenLibraries() {
        synchronized (open) {
            return open.values().stream().map(LocalDataTableLibraryRef::getLibrary).toList().stream();
        }
    }

    /** The ref as a local one of this manager; any other ref is an IOException. */
    public LocalDataTableLibraryRef asLocalRef(IDataTableLibraryRef aLibrary) throws IOException {
        if (aLibrary instanceof LocalDataTableLibraryRef ref && ref.getManager() == this
                && ref.getLibrary() instanceof LocalDataTableLibrary) {
            return ref;
        }
        throw new IOException("The library " + aLibrary.getUri() + " is not a local library opened in this browser.");
    }

    /** The ref's metadata when it carries some, else the library's (read from its define.xml). */
    public IMetadataLibrary getMetadataLibrary(IDataTableLibraryRef aLibrary) throws IOException {
        LocalDataTableLibraryRef ref = asLocalRef(aLibrary);
        IMetadataLibrary given = ref.getMetaData();
        return given != null ? given : local(ref).metadata();
    }

    @Override
    public Stream<? extends ILibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibrary) throws IOException {
        return local(asLocalRef(aLibrary)).members().stream();
    }

    @Override
    public IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable List<String> aColumns,
            @Nullable Long aRowLimit) throws IOException {
        if (aMember instanceof LocalDataTableLibrary.Member member) {
            return new TableRef(member, aColumns == null ? null : List.copyOf(aColumns), aRowLimit);
        }
        throw new IOException("The dataset " + aMember.getName() + " is not a member of a local library.");
    }

    @Override
    public IDataTable getDataTable(IDataTableRef aRef) throws IOException {
        if (aRef instanceof TableRef ref) {
            return DatasetJson.table(ref.member().file(), ref.columns(), ref.rowLimit());
        }
        throw new IOException("The table reference was not made by this manager.");
    }

    /** Keeps the report with the library, for the report viewer. */
    public void attachLibraryReport(IDataTableLibrary aLibrary, ValidationReport aReport) {
        reports.computeIfAbsent(aLibrary.getUri(), u -> new CopyOnWriteArrayList<>()).add(aReport);
    }

    /** The reports attached to the library, oldest first. */
    public List<ValidationReport> getLibraryReports(IDataTableLibrary aLibrary) {
        return List.copyOf(reports.getOrDefault(aLibrary.getUri(), List.of()));
    }

    private static LocalDataTableLibrary local(LocalDataTableLibraryRef aRef) {
        return (LocalDataTableLibrary) aRef.getLibrary();
    }
}
