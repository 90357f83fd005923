// Stand-in for the data-table browser's local libraries (outside code; see README.md).
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

/**
 * A local library: a folder of Dataset-JSON 1.1 files (one dataset per {@code *.json}), or a single define.xml,
 * which holds no datasets. Its metadata comes from the define.xml (the folder's, or the file itself).
 */
final class LocalDataTableLibrary implements IDataTableLibrary {

    /** A dataset of a folder library, known from its file's header. */
    record Member(Path file, String name, @Nullable String label) implements ILibraryMemberRef {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public @Nullable String getLabel() {
            return label;
        }
    }

    private final Path location;
    private final boolean folder;
    private volatile @Nullable IMetadataLibrary metadata;

    LocalDataTableLibrary(Path aLocation, boolean aFolder) {
        location = aLocation;
        folder = aFolder;
    }

    @Override
    public String getName() {
        return location.getFileName().toString();
    }

    @Override
    public URI getUri() {
        return location.toUri();
    }

    /** The datasets in file-name order, read from the headers only. */
    List<Member> members() throws IOException {
        List<Member> members = new ArrayList<>();
        for (Path file : files(n -> n.endsWith(".json"))) {
            DatasetJson.Header header = DatasetJson.header(file);
            members.add(new Member(file, header.name(), header.label()));
        }
        return members;
    }

    /** StandardName, StandardVersion, DefineVersion, SourceUri and CtPackages from the define.xml; none without one. */
    IMetadataLibrary metadata() throws IOException {
        IMetadataLibrary known = metadata;
        if (known != null) {
            return known;
        }
        Map<String, Object> values = new HashMap<>();
        List<Path> defines = folder ? files("define.xml"::equals) : List.of(location);
        if (!defines.isEmpty()) {
            MetaDataVersion mdv = MetaDataVersion.parse(defines.getFirst());
            putIfPresent(values, "StandardName", mdv.getStandardName());
            putIfPresent(values, "StandardVersion", mdv.getStandardVersion());
            putIfPresent(values, "DefineVersion", mdv.getDefineVersion());
            values.put("SourceUri", defines.getFirst().toUri().toString());
            List<String> ct = mdv.getCtPackages().stream().map(MetaDataVersion.Standard::packageId).toList();
            if (!ct.isEmpty()) {
                values.put("CtPackages", String.join(",", ct));
            }
        }
        IMetadataLibrary parsed = aKey -> Optional.ofNullable(values.get(aKey));
        metadata = parsed;
        return parsed;
    }

    private static void putIfPresent(Map<String, Object> aValues, String aKey, @Nullable String aValue) {
        if (aValue != null && !aValue.isBlank()) {
            aValues.put(aKey, aValue);
        }
    }

    /** The folder's files whose lower-case names pass the test, in name order; none for a file library. */
    private List<Path> files(Predicate<String> aName) throws IOException {
        if (!folder) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(location)) {
            return files.filter(f -> Files.isRegularFile(f)
                    && aName.test(f.getFileName().toString().toLowerCase(Locale.ROOT))).sorted().toList();
        }
    }
}
