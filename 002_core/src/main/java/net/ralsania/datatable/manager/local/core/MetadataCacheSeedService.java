package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;
import net.ralsania.corej.core.metadata.pickle.HttpArchivePickleSource;
import net.ralsania.corej.core.metadata.pickle.LocalPickleSource;
import net.ralsania.corej.core.metadata.pickle.PickleCacheSeeder;
import net.ralsania.corej.core.metadata.pickle.PickleSource;
import net.ralsania.corej.core.metadata.pickle.SeedOptions;
import net.ralsania.corej.core.metadata.pickle.SeedReport;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;

import org.jspecify.annotations.Nullable;

/**
 * Seeds the local metadata cache from a pickle source. By default the pickle
 * archive is fetched from a cdisc-rules-engine release; a local source
 * directory can be given instead.
 *
 * <p>
 * The conversion itself is ralsania-corej's ({@link PickleCacheSeeder}); this
 * class supplies the sources and a space check before extraction.
 * </p>
 *
 * @see PickleCacheSeeder
 */
public final class MetadataCacheSeedService {

  private static final System.Logger LOGGER = System.getLogger(MetadataCacheSeedService.class.getName());

  /** Approximate size of the extracted archive. */
  static final long EXTRACTED_PICKLES_BYTES = 420L * 1024 * 1024;

  /** Minimum free space in java.io.tmpdir, where the archive is extracted. */
  static final long MIN_TMP_FREE_BYTES = 512L * 1024 * 1024;

  /** Builds the archive source for a git ref. */
  @FunctionalInterface
  interface HttpSourceFactory {
    /** @return the source fetching the {@code resources/cache} directory at {@code aRef} */
    PickleSource create(String aRef);
  }

  private final HttpSourceFactory httpSources;

  /** Production seeder against the cdisc-org/cdisc-rules-engine repository. */
  public MetadataCacheSeedService() {
    this(MetadataCacheSeedService::defaultHttpSource);
  }

  /** Constructor with a given archive-source factory. */
  MetadataCacheSeedService(final HttpSourceFactory aHttpSources) {
    httpSources = aHttpSources;
  }

  /** JVM property overriding the repository the pickle archive is downloaded from. */
  public static final String SP_ARCHIVE_REPOSITORY_URL = "corej.seed.repositoryUrl";

  static PickleSource defaultHttpSource(final String aRef) {
    // No other arguments are given; the ref comes from the request, or the default in seed.
    return new HttpArchivePickleSource(System.getProperty(SP_ARCHIVE_REPOSITORY_URL,
        "https://github.com/cdisc-org/cdisc-rules-engine"), aRef, "resources/cache", null, null);
  }

  /**
   * Runs the seed described by {@code aRequest}: use the local source directory
   * when given, else check temporary space and fetch the archive, then seed.
   *
   * @param aRequest the seed request
   * @param aAbortRequested checked before anything is seeded, or null
   * @return the seed outcome — completed, or aborted before any write
   * @throws IOException when the target cannot be created, the source cannot be
   *     read, or the temporary directory has too little space
   */
  public SeedOutcome seed(final SeedRequest aRequest, @Nullable final BooleanSupplier aAbortRequested)
      throws IOException {
    // A dry run leaves the target missing if it does not exist; the seeder is still given the
    // path.
    if (!aRequest.dryRun()) {
      // A dry run does not touch the filesystem, including target creation.
      MetadataCacheLocator.createDirectories(aRequest.targetDir());
    }
    final Path localSource = aRequest.localSourceDir();
    // A local source needs no download, so the temporary space check is skipped on this path.
    if (localSource != null) {
      // Checked before the seeder runs so an abort leaves the target unchanged.
      if (isAborted(aAbortRequested)) {
        return SeedOutcome.abortedBeforeWrite();
      }
      try (PickleSource source = new LocalPickleSource(localSource)) {
        return seedFrom(source, aRequest);
      }
    }
    // The archive extracts into java.io.tmpdir, so check its space first.
    requireTmpSpace();
    final String requestedRef = aRequest.ref();
    // A null or blank ref falls back to the fixed release tag "v0.17.1".
    final String ref = (requestedRef == null) || requestedRef.isBlank()
        ? "v0.17.1" : requestedRef;
    try (PickleSource http = httpSources.create(ref)) {
      // Resolve before the abort check, so an abort here has written nothing.
      final Path resolved = http.resolve();
      if (isAborted(aAbortRequested)) {
        return SeedOutcome.abortedBeforeWrite();
      }
      // The wrapper keeps http's provenance while this try owns and closes http, so closing runs
      // exactly once.
      return seedFrom(new ResolvedPickleSource(resolved, http), aRequest);
    }
  }

  private static SeedOutcome seedFrom(final PickleSource aSource, final SeedRequest aRequest)
      throws IOException {
    final SeedOptions options = SeedOptions.builder(
            aSource, aRequest.targetDir(), CdiscLibraryClient.getApiUrl())
        .overwriteExisting(aRequest.overwriteExisting())
        .dryRun(aRequest.dryRun())
        .build();
    // The seeder gets the CDISC Library API URL the client is set up with, taken from
    // CdiscLibraryClient.
    final SeedReport report = new PickleCacheSeeder().seed(options);
    LOGGER.log(System.Logger.Level.INFO, "Metadata cache seed: " + report.summary());
    return SeedOutcome.completed(report.summary(), report.warnings());
  }

  private static boolean isAborted(@Nullable final BooleanSupplier aAbortRequested) {
    return (aAbortRequested != null) && aAbortRequested.getAsBoolean();
  }

  /** Requires the temporary extraction margin — a non-positive result counts as pass. */
  private static void requireTmpSpace() throws IOException {
    final Path tmp = Path.of(System.getProperty("java.io.tmpdir", "."));
    final long usable = Files.getFileStore(tmp).getUsableSpace();
    // A non-positive result means unknown and passes. Example: 400 MiB usable is refused below the
    // 512 MB margin.
    if (usable > 0 && usable < MIN_TMP_FREE_BYTES) {
      throw new IOException("Not enough free space in the temporary directory " + tmp
          + ": " + (usable / (1024L * 1024)) + " MB available. Extracting the metadata "
          + "archive needs about " + (EXTRACTED_PICKLES_BYTES / (1024L * 1024))
          + " MB, and this check refuses to start below a "
          + (MIN_TMP_FREE_BYTES / (1024L * 1024)) + " MB safety margin. "
          + "Free some space or set java.io.tmpdir to a larger volume.");
    }
  }

  /**
   * An already resolved pickle directory that reports the provenance of the
   * source it came from.
   */
  private static final class ResolvedPickleSource implements PickleSource {

    private final Path resolved;
    private final PickleSource provenance;

    ResolvedPickleSource(final Path aResolved, final PickleSource aProvenance) {
      resolved = aResolved;
      provenance = aProvenance;
    }

    @Override
    public Path resolve() {
      return resolved;
    }

    @Override
    public Optional<String> provenance() {
      return provenance.provenance();
    }

    @Override
    public void close() {
      // The wrapped source is closed by its owner.
    }
  }
}
