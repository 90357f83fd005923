package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * A thread-safe, memoize-on-first-access cache for one dataset.
 *
 * <p>Created with the member reference and domain handle only — no dataset
 * is read at construction time. The first call to {@link #table()} loads the
 * dataset through the manager and caches it softly; concurrent callers block
 * on a per-entry lock so a cached dataset is not read twice.</p>
 *
 * <p>Soft-referenced so the GC may reclaim the table while still memoising
 * between bursts of access. On a miss after reclamation the table is re-read.</p>
 */
final class DatasetEntry {

    private static final System.Logger LOGGER = System.getLogger(DatasetEntry.class.getName());

    private final IDataTableManager manager;
    private final ILibraryMemberRef memberRef;

    /** Domain handle, e.g. {@code "DM"}. */
    private final String domain;

    /** Member file name, may be {@code null}. */
    private final @Nullable String fileName;

    /**
     * Volatile so that the lock-free fast path in table() sees a reference published by another
     * thread. It is null until the first load, or after clearCacheForTesting.
     */
    private volatile @Nullable SoftReference<IDataTable> cache;
    private final ReentrantLock loadLock = new ReentrantLock();

    DatasetEntry(IDataTableManager aManager, ILibraryMemberRef aMemberRef,
            String aDomain, @Nullable String aFileName) {
        manager = aManager;
        memberRef = aMemberRef;
        domain = aDomain;
        fileName = aFileName;
    }

    /** The library's datasets by member name, each an entry read on first use: how a CORE run is handed them. */
    static Map<String, Supplier<IDataTable>> of(IDataTableManager aManager, IDataTableLibraryRef aLibrary)
            throws IOException {
        Map<String, Supplier<IDataTable>> out = new LinkedHashMap<>();
        for (ILibraryMemberRef member : aManager.getLibraryMembers(aLibrary).toList()) {
            out.put(member.getName(), new DatasetEntry(aManager, member, member.getName(), null)::table);
        }
        return out;
    }

    /** Domain handle, e.g. {@code "DM"}. Never blocks. */
    String domain() {
        return domain;
    }

    /** Member file name. Never blocks. */
    @Nullable String fileName() {
        return fileName;
    }

    /**
     * Resolves the live {@link IDataTable} for this dataset, loading it on
     * first access. If the cached table has been reclaimed since the last
     * call, a new read is triggered transparently.
     */
    IDataTable table() {
        // Fast path: the volatile field is read once into a local, so the null check and get() act
        // on the same reference.
        SoftReference<IDataTable> ref = cache;
        IDataTable t = ref != null ? ref.get() : null;
        // A non-null result means the table is cached and still reachable, so the lock is never
        // taken.
        if (t != null) return t;

        loadLock.lock();
        try {
            // Double-check after acquiring the lock so a second caller that
            // was waiting picks up the result of the first caller's load.
            ref = cache;
            t = ref != null ? ref.get() : null;
            if (t != null) return t;

            // A load failure surfaces as UncheckedIOException. The cache stays as it was, so the
            // next call tries the read again.
            t = doLoad();
            // The new table is stored behind a soft reference, so memory pressure can clear it and
            // force the next call to read again.
            cache = new SoftReference<>(t);
            return t;
        } finally {
            loadLock.unlock();
        }
    }

    /**
     * Reads the dataset through the manager with null as the two extra ref arguments. An
     * IOException is wrapped as unchecked, so that table() keeps a plain signature.
     */
    private IDataTable doLoad() {
        String name = memberRef.getName();
        LOGGER.log(System.Logger.Level.DEBUG, "Loading dataset ''{0}'' for CORE check", name);
        long start = System.currentTimeMillis();
        try {
            IDataTableRef tref = manager.getDataTableRef(memberRef, null, null);
            IDataTable table = manager.getDataTable(tref);
            long elapsed = System.currentTimeMillis() - start;
            LOGGER.log(System.Logger.Level.DEBUG,
                    "Dataset ''{0}'' loaded in {1} ms ({2} rows, {3} columns)",
                    name, elapsed, table.getRowCount(), table.getColumnCount());
            return table;
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to load dataset '" + name + "' for CORE check", ex);
        }
    }

    /** Test helper — evicts the cached table so the next {@link #table()} call re-reads. */
    void clearCacheForTesting() {
        cache = null;
    }
}
