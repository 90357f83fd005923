package net.ralsania.datatable.manager.local.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.ralsania.corej.core.metadata.dictionary.DictionaryConverter;
import net.ralsania.corej.core.metadata.dictionary.DictionaryInstaller;
import net.ralsania.corej.core.metadata.dictionary.DictionaryLicences;
import net.ralsania.corej.core.metadata.dictionary.DictionarySource;
import net.ralsania.corej.core.metadata.dictionary.HttpDictionarySource;
import net.ralsania.corej.core.metadata.dictionary.InstallReport;
import net.ralsania.corej.core.metadata.dictionary.LocalDictionarySource;
import net.ralsania.corej.core.metadata.dictionary.LoincConverter;
import net.ralsania.corej.core.metadata.dictionary.MedDraConverter;
import net.ralsania.corej.core.metadata.dictionary.MedRtConverter;
import net.ralsania.corej.core.metadata.dictionary.NeoplasmConverter;
import net.ralsania.corej.core.metadata.dictionary.SnomedConverter;
import net.ralsania.corej.core.metadata.dictionary.UniiConverter;
import net.ralsania.corej.core.metadata.dictionary.WhoDrugConverter;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.dictionary.Status;
import net.ralsania.datatable.dictionary.Tier;

import org.jspecify.annotations.Nullable;

/**
 * Installs coding dictionaries: MedDRA, WHODrug, LOINC, UNII, MED-RT,
 * NCI Neoplasm (SEND CT) and SNOMED CT.
 *
 * <p>
 * The converters and licence notices come from {@code ralsania-corej}; this class
 * drives {@link DictionaryInstaller} and supplies the sources.
 * </p>
 *
 * <h2>Source tiers</h2>
 * <p>
 * A dictionary without a download source that is chosen without a local
 * distribution folder is reported as skipped, with the reason.
 * </p>
 * <ul>
 *   <li>{@code DOWNLOAD}: NCI EVS (MED-RT, Neoplasm) and precisionFDA UNII.</li>
 *   <li>{@code ACCOUNT}: LOINC — the user downloads the release and points the
 *       installer at its folder.</li>
 *   <li>{@code LICENSED}: MedDRA, WHODrug and SNOMED CT — source only from the
 *       user's own licensed distribution.</li>
 * </ul>
 *
 * <h2>Storage</h2>
 * <p>
 * Dictionaries are stored as {@code <store>/<type>/<version>/<type>.json[.gz]};
 * the bound versions are kept in a {@code selected-versions.json} manifest at
 * the store root. Installed versions are read from disk.
 * </p>
 *
 * @see DictionaryStoreLocator
 */
public final class DictionaryInstallService {

  private static final System.Logger LOGGER = System.getLogger(DictionaryInstallService.class.getName());

  /** JVM property overriding the NCI EVS distribution base URL (MED-RT, Neoplasm). */
  public static final String SP_EVS_BASE_URL = "corej.dictionaries.evsBaseUrl";

  /** JVM property overriding the precisionFDA UNII archive URL. */
  public static final String SP_UNII_ARCHIVE_URL = "corej.dictionaries.uniiArchiveUrl";

  /** The dictionaries offered in the install dialog, in display order. */
  private static final List<DictionaryType> TYPES = List.of(
      new DictionaryType("medrt", "MED-RT", Tier.DOWNLOAD,
          "NCI EVS — no account needed", "≈ 3,700 concepts"),
      new DictionaryType("unii", "UNII", Tier.DOWNLOAD,
          "precisionFDA — no account needed", "≈ 172,000 records"),
      new DictionaryType("neoplasm", "Neoplasm (SEND CT)", Tier.DOWNLOAD,
          "NCI EVS — no account needed", "≈ 310 terms"),
      new DictionaryType("loinc", "LOINC", Tier.ACCOUNT,
          "loinc.org — needs a free account, downloaded by you", "≈ 104,000 codes"),
      new DictionaryType("meddra", "MedDRA", Tier.LICENSED,
          "your own licensed MedDRA distribution", "≈ 25,000 preferred terms"),
      new DictionaryType("whodrug", "WHODrug", Tier.LICENSED,
          "your own licensed WHODrug distribution", "depends on your distribution"),
      new DictionaryType("snomed", "SNOMED CT", Tier.LICENSED,
          "your own licensed SNOMED CT distribution", "depends on the edition"));

  /**
   * Keyed by lower-case id in the order of TYPES; lookups elsewhere lower-case the requested type
   * first, so an id added to TYPES must itself be lower case or it can never match.
   */
  private static final Map<String, DictionaryType> BY_ID = TYPES.stream()
      .collect(LinkedHashMap::new, (m, t) -> m.put(t.id(), t), Map::putAll);

  /** At least 1 GiB free before writing. */
  static final long MIN_FREE_BYTES = 1024L * 1024 * 1024;

  /** Builds the source for a dictionary type. */
  @FunctionalInterface
  interface SourceFactory {
    /** @return the source for {@code aType}, or {@code null} when none is available */
    @Nullable DictionarySource create(String aType, @Nullable Path aLocalPath);
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final SourceFactory sources;

  /** Production service with the default download sources. */
  public DictionaryInstallService() {
    this(DictionaryInstallService::defaultSourceFor);
  }

  /** Constructor with a given source factory. */
  DictionaryInstallService(SourceFactory aSources) {
    this.sources = aSources;
  }

  /** The dictionary types offered by the install dialog, in display order. */
  public static List<DictionaryType> types() {
    return TYPES;
  }

  /**
   * The dictionary versions bound by this store, read from its
   * {@code selected-versions.json} manifest and keyed by lower-case type id.
   * A missing or non-object manifest yields an empty map; an unreadable one
   * yields an empty map plus a warning.
   *
   * @param aStore the dictionary root
   * @return unmodifiable type id -> selected version; empty when none are bound
   */
  public static Map<String, String> selectedVersions(Path aStore) {
    // The manifest name is fixed at the store root; the installer writes it there when a version
    // is bound.
    final Path file = aStore.resolve("selected-versions.json");
    if (!Files.isRegularFile(file)) {
      return Map.of();
    }
    try (InputStream in = Files.newInputStream(file)) {
      final JsonNode root = MAPPER.readTree(in);
      // An empty file reads as null or a missing node, and an array or scalar root carries no
      // bindings, so both mean nothing is bound rather than an error.
      if (root == null || !root.isObject()) {
        return Map.of();
      }
      final Map<String, String> out = new LinkedHashMap<>();
      for (final Map.Entry<String, JsonNode> e : root.properties()) {
        // Non-text values and blank versions are dropped silently, so a partly odd manifest still
        // shows its usable entries.
        if (e.getValue().isTextual() && !e.getValue().asText().isBlank()) {
          // Keys are lower-cased so "MedDRA" and "meddra" in the manifest both match the type ids;
          // if two keys differ only in case, the later one wins.
          out.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().asText());
        }
      }
      return Map.copyOf(out);
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Could not read " + file + ": " + ex.getMessage()
          + " — no bound dictionary version will be shown.");
      return Map.of();
    }
  }

  /**
   * Installed versions of one dictionary, read from the store's directory layout
   * ({@code <store>/<type>/<version>/}).
   *
   * @param aStore the dictionary root
   * @param aType  the dictionary id
   * @return the installed version folder names, sorted; empty when none are present
   */
  public static List<String> installedVersions(Path aStore, String aType) {
    // Type folders are lower case on disk, matching the ids in TYPES.
    final Path typeDir = aStore.resolve(aType.toLowerCase(Locale.ROOT));
    if (!Files.isDirectory(typeDir)) {
      return List.of();
    }
    try (Stream<Path> entries = Files.list(typeDir)) {
      // Only subdirectories count as versions; stray files in the type folder are ignored. Sorting
      // is lexical, so "10.0" sorts before "9.1".
      return entries.filter(Files::isDirectory)
          .map(Path::getFileName)
          .filter(Objects::nonNull)
          .map(Path::toString)
          .sorted()
          .toList();
    } catch (IOException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Could not list " + typeDir + ": " + ex.getMessage());
      return List.of();
    }
  }

  /**
   * The licence notice ralsania-corej supplies for a dictionary type. Empty when
   * there is none.
   */
  public static String licenceNotice(String aType) {
    final String notice = DictionaryLicences.noticeFor(aType.toLowerCase(Locale.ROOT));
    return notice != null ? notice : "";
  }

  /**
   * Installs the given dictionaries under {@code aStore}.
   *
   * <p>
   * Unless this is a dry run, the store directory is prepared (owner-only) and
   * its free space checked first. A failure of one dictionary is reported as an
   * {@link InstallOutcome#failed} outcome and installing the next one continues.
   * An install the report marks as skipped is reported as skipped, not installed.
   * </p>
   *
   * @param aStore    the dictionary root
   * @param aRequests the dictionaries to install, in order
   * @param aOptions  the selected choices
   * @param aProgress receives each finished per-dictionary outcome, or {@code null}
   * @return one outcome per request, in order
   * @throws IOException when the store cannot be prepared (no space, not writable)
   */
  public List<InstallOutcome> install(final Path aStore, final List<InstallRequest> aRequests,
      final Options aOptions, @Nullable final Consumer<InstallOutcome> aProgress)
      throws IOException {
    // A dry run must not create the store or depend on its disk, so both steps are skipped and no
    // IOException comes from them.
    if (!aOptions.dryRun()) {
      DictionaryStoreLocator.createPrivateDirectories(aStore);
      requireFreeSpace(aStore);
    }
    final DictionaryInstaller installer = new DictionaryInstaller(
        aStore, aOptions.dryRun(), aOptions.skipInstalled());
    final InstallReport report = installer.getReport();
    final List<InstallOutcome> out = new ArrayList<>(aRequests.size());
    for (final InstallRequest request : aRequests) {
      final InstallOutcome outcome = installOne(aStore, request, aOptions, installer, report);
      out.add(outcome);
      // Progress is sent after each dictionary so the caller can update before the slower ones
      // finish; it runs on the calling thread.
      if (aProgress != null) {
        aProgress.accept(outcome);
      }
    }
    return List.copyOf(out);
  }

  /** One dictionary: resolve source, run the install call, classify. */
  private InstallOutcome installOne(final Path aStore, final InstallRequest aRequest,
      final Options aOptions, final DictionaryInstaller aInstaller, final InstallReport aReport) {
    final String type = aRequest.type().toLowerCase(Locale.ROOT);
    // An unknown id is reported as skipped rather than thrown, so one bad request does not stop
    // the others.
    if (!BY_ID.containsKey(type)) {
      return InstallOutcome.skipped(type, noSourceReason(type));
    }
    // Record the report sizes before this install so only its own skip reasons and warnings are
    // attached to its outcome.
    final int skippedBefore = aReport.getSkipped().size();
    final int warningsBefore = aReport.getWarnings().size();
    // Declared outside the try so the catch can name the source's provenance when the failure came
    // after it was built.
    DictionarySource source = null;
    try {
      source = sources.create(type, aRequest.localPath());
      if (source == null) {
        return InstallOutcome.skipped(type, noSourceReason(type));
      }
      final String version = aInstaller.install(source, converterFor(type),
          licenceNoticeOrNull(type), DictionaryLicences.extraFilesFor(type), aOptions.setDefault());
      final String notes = joinNew(aReport.getWarnings(), warningsBefore);
      // A null version means the installer declined, for example when skipInstalled finds it
      // present; its own skip reason is used when it gave one.
      if (version == null) {
        final String reason = joinNew(aReport.getSkipped(), skippedBefore);
        return InstallOutcome.skipped(type,
            combine(reason.isEmpty() ? "not installed" : reason, notes));
      }
      // Reported as SKIPPED, not INSTALLED, because nothing was written even though conversion
      // succeeded.
      if (aOptions.dryRun()) {
        return new InstallOutcome(type, version, Status.SKIPPED,
            combine("dry run — converted and validated cleanly; nothing was written", notes));
      }
      // Verify the dictionary file exists before reporting success.
      if (!isOnDisk(aStore, type, version)) {
        return InstallOutcome.failed(type, combine(type + " " + version
            + " was reported installed but no dictionary file exists under "
            + aStore.resolve(type).resolve(version), notes));
      }
      return new InstallOutcome(type, version, Status.INSTALLED, notes.isEmpty() ? null : notes);
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "dictionary install failed for " + type, ex);
      final String hint = hintFor(ex);
      final String detail = combine(describe(ex),
          source != null ? "source: " + source.provenance() : "");
      return InstallOutcome.failed(type,
          combine(combine(detail, hint != null ? hint : ""), joinNew(aReport.getWarnings(), warningsBefore)));
    }
  }

  /**
   * The source for a type: an explicit local distribution wins, else the public
   * download endpoint for the {@code DOWNLOAD}-tier types; {@code null} for types
   * that are never downloaded.
   */
  static @Nullable DictionarySource defaultSourceFor(final String aType,
      @Nullable final Path aLocalPath) {
    // A local folder takes precedence for every tier, including DOWNLOAD types, so a user can
    // install from a mirrored copy.
    if (aLocalPath != null) {
      return new LocalDictionarySource(aLocalPath);
    }
    final DictionaryType type = BY_ID.get(aType);
    // ACCOUNT and LICENSED types have no public endpoint; null makes installOne report them as
    // skipped with noSourceReason.
    if (type == null || type.tier() != Tier.DOWNLOAD) {
      return null;
    }
    // Both overrides are read per call, so a property set at runtime takes effect on the next
    // install.
    final String evsBase = System.getProperty(SP_EVS_BASE_URL,
        "https://evs.nci.nih.gov/ftp1/");
    return switch (aType) {
      case "medrt" -> HttpDictionarySource.medRt(evsBase);
      case "neoplasm" -> HttpDictionarySource.neoplasm(evsBase);
      case "unii" -> HttpDictionarySource.unii(System.getProperty(SP_UNII_ARCHIVE_URL,
          "https://precision.fda.gov/uniisearch/archive/latest/UNII_Data.zip"));
      // A DOWNLOAD type without a case here falls through to null and is reported as having no
      // download source.
      default -> null;
    };
  }

  /** The ralsania-corej converter for a type. */
  private static DictionaryConverter converterFor(final String aType) {
    return switch (aType) {
      case "loinc" -> new LoincConverter();
      case "snomed" -> new SnomedConverter();
      case "meddra" -> new MedDraConverter();
      case "whodrug" -> new WhoDrugConverter();
      case "medrt" -> new MedRtConverter();
      case "unii" -> new UniiConverter();
      case "neoplasm" -> new NeoplasmConverter();
      // Only reachable for an id in TYPES that has no case here; installOne turns the exception
      // into a failed outcome.
      default -> throw new IllegalArgumentException("No converter for dictionary type " + aType);
    };
  }

  /** The reason a type has no source, for the user. */
  private static String noSourceReason(final String aType) {
    final DictionaryType type = BY_ID.get(aType);
    if (type == null) {
      return "Unknown dictionary type '" + aType + "'.";
    }
    // The switch covers every Tier, so a new tier will not compile until it gets its own reason.
    return switch (type.tier()) {
      case ACCOUNT -> "No distribution folder given. Downloading LOINC needs a free "
          + "loinc.org account and is not automated — download the release, then choose "
          + "its folder.";
      case LICENSED -> "No distribution folder given. This dictionary is supplied under your own "
          + "licence and cannot be downloaded — choose the folder holding your copy.";
      case DOWNLOAD -> "No distribution folder given and no download source is available.";
    };
  }

  /** The licence notice, or {@code null} when there is none. */
  private static @Nullable String licenceNoticeOrNull(final String aType) {
    return DictionaryLicences.noticeFor(aType);
  }

  /** A finished install leaves the per-type file in the versioned folder. */
  private static boolean isOnDisk(final Path aStore, final String aType,
      final String aVersion) {
    final Path versionDir = aStore.resolve(aType).resolve(aVersion);
    // Either the plain or the gzipped form counts, as the store layout allows both.
    return Files.isRegularFile(versionDir.resolve(aType + ".json"))
        || Files.isRegularFile(versionDir.resolve(aType + ".json.gz"));
  }

  /** Requires {@link #MIN_FREE_BYTES} of usable space (a non-positive result counts as unknown). */
  private static void requireFreeSpace(final Path aStore) throws IOException {
    final long usable = Files.getFileStore(aStore).getUsableSpace();
    // Some file stores report 0 or a negative value when space is unknown; that case passes rather
    // than blocking installs. Example: 800 MiB usable fails the check against the 1024 MB minimum.
    if (usable > 0 && usable < MIN_FREE_BYTES) {
      throw new IOException("Not enough free space at " + aStore + ": "
          + (usable / (1024L * 1024)) + " MB available, at least "
          + (MIN_FREE_BYTES / (1024L * 1024)) + " MB required. Free some space or choose "
          + "another store location.");
    }
  }

  /** The entries added to {@code aList} since index {@code aFrom}, joined. */
  private static String joinNew(final List<String> aList, final int aFrom) {
    // Also covers a list that is shorter than the recorded index, returning empty instead of
    // throwing from subList.
    if (aList.size() <= aFrom) {
      return "";
    }
    return String.join(" · ", aList.subList(aFrom, aList.size()));
  }

  /**
   * The causal chain as "Type: message ← Type: message ← …". A layer whose
   * rendering repeats the one before it is folded.
   */
  private static String describe(final Throwable aEx) {
    final StringBuilder sb = new StringBuilder();
    // An identity set stops the walk on a cause cycle; equals could treat distinct exceptions as
    // equal.
    final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    String previous = null;
    for (Throwable t = aEx; t != null && seen.add(t); t = t.getCause()) {
      final String message = t.getMessage();
      final String rendered = (message == null) || message.isBlank()
          ? t.getClass().getSimpleName()
          : t.getClass().getSimpleName() + ": " + message;
      // A wrapper that only rethrows with the same type and message is shown once. Example:
      // "IOException: x ← IOException: x ← UnknownHostException: h" becomes "IOException: x ←
      // UnknownHostException: h".
      if (!rendered.equals(previous)) {
        if (!sb.isEmpty()) {
          sb.append(" ← ");
        }
        sb.append(rendered);
        previous = rendered;
      }
    }
    return sb.toString();
  }

  /**
   * A remedy hint for network failures, keyed off JDK exception types in the
   * causal chain rather than message text; {@code null} when none applies.
   */
  private static @Nullable String hintFor(final Throwable aEx) {
    boolean connectFailure = false;
    final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Throwable t = aEx; t != null && seen.add(t); t = t.getCause()) {
      // A name-resolution failure anywhere in the chain returns at once, taking precedence over a
      // connect failure in the same chain.
      if (t instanceof UnresolvedAddressException
          || t instanceof UnknownHostException) {
        return "the host name could not be resolved — this machine has no DNS answer for it, "
            + "which on a corporate network usually means the download has to go through a proxy";
      }
      // Connect failures are only noted, so a resolution failure deeper in the chain still wins.
      connectFailure |= t instanceof ConnectException
          || t instanceof SocketTimeoutException
          || t instanceof HttpConnectTimeoutException
          || t instanceof NoRouteToHostException;
    }
    return connectFailure
        ? "the download host could not be reached. Set -Dhttps.proxyHost and "
            + "-Dhttps.proxyPort in databrowser.properties (⚠ java.net.useSystemProxies "
            + "does not evaluate a PAC auto-config script), point "
            + "-Dcorej.dictionaries.evsBaseUrl at a mirror, or download the distribution "
            + "yourself and install it from its folder"
        : null;
  }

  /** Joins two parts with a separator, leaving out an empty one. */
  private static String combine(final String aFirst, final String aSecond) {
    // Empty parts are left out so no dangling " · " appears; two empty parts give "".
    if (aSecond.isEmpty()) {
      return aFirst;
    }
    return aFirst.isEmpty() ? aSecond : aFirst + " · " + aSecond;
  }
}
