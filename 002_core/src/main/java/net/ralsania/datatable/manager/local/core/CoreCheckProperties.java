package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.ralsania.corej.core.CoreLibraryAccess;
import net.ralsania.corej.core.RulePackageManifest;
import net.ralsania.corej.core.run.StudyValidationService;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;

import org.jspecify.annotations.Nullable;

/**
 * Property registry for the CORE-Engine check dialog.
 *
 * <p>Rule packages are offered from the {@code packages.json} manifest in the
 * directory the {@link #RULES_DIR} property points at. Standard, version,
 * Define-XML and CT pre-fills come from the open library's metadata
 * attributes ({@code StandardName}, {@code StandardVersion},
 * {@code DefineVersion}, {@code SourceUri}, {@code CtPackages}).</p>
 */
public final class CoreCheckProperties {

  private static final System.Logger LOGGER = System.getLogger(CoreCheckProperties.class.getName());

  /**
   * The class only holds constants and static helpers and is never instantiated.
   */
  private CoreCheckProperties() {
  }

  private static final String SDTMIG = "sdtmig";
  private static final String ADAMIG = "adamig";
  private static final String SENDIG = "sendig";

  /// Property sections.
  public static final String SECTION_RULES = "Rules";
  public static final String SECTION_DATA = "Data";
  public static final String SECTION_METADATA = "Metadata";

  // -- dynamic choice-list keys (the host resolves these to live values) -----

  /// Dynamic-choice key for {@link #RULE_PACKAGES}.
  public static final String RESOLVER_KEY_PACKAGES = "core-check.packages";

  /// CORE rule packages to run &mdash; {@code packages.json} entry names.
  /// Each package declares the standard and version it validates against, so
  /// selecting a package already selects the standard &mdash; there is no
  /// separate standard/version axis. Several packages may be combined.
  public static final Property RULE_PACKAGES = Property
      .forAnyOf("Rule Packages", "Rule packages to run, from the rules directory's packages.json. Each package declares the standard and version it validates against, so selecting packages also selects the standard — there is no separate standard/version axis. Multiple packages may be combined (e.g. CDISC plus FDA for the same IG version).", "", List.of())
      .withSection(SECTION_RULES)
      .withDynamicResolverKey(RESOLVER_KEY_PACKAGES)
      ;

  /**
   * Case-insensitive and dot-all. The \b boundaries let "cdisc-tig-1-0" match, because the hyphen
   * is a non-word character, while a word that only contains the letters, such as "tigx", does
   * not. It is matched against the whole comma-joined package value, so one TIG package anywhere
   * in it enables the field.
   */
  static final String TIG_PACKAGE_PATTERN = "(?is).*\\btig\\b.*";

  /// TIG use case; meaningful only when a TIG rule package is selected, so it
  /// is enabled only while the {@link #RULE_PACKAGES} value names one.
  public static final Property USE_CASE = Property
      .forString("TIG Use Case", "Optional TIG use case identifier. Only meaningful when a TIG rule package is selected — disabled otherwise.", "")
      .withSection(SECTION_METADATA)
      .withDependsOn(RULE_PACKAGES.name())
      .withEnabledWhenPattern(TIG_PACKAGE_PATTERN)
      ;

  /**
   * Matches any value holding at least one non-whitespace character, so a blank or whitespace-only
   * Define-XML path keeps the version field disabled.
   */
  static final String NON_BLANK_PATTERN = "(?s).*\\S.*";

  /// Define-XML version handed to the engine. Pre-filled from the open library's
  /// {@code DefineVersion} meta attribute. Enabled only while a Define-XML file
  /// is set.
  public static final Property DEFINE_VERSION = Property
      .forString("Define-XML Version", "Optional Define-XML version, e.g. 2-1 or 2.0. Disabled while no Define-XML file is selected.", "")
      .withSection(SECTION_DATA)
      .withDependsOn("Define-XML File")
      .withEnabledWhenPattern(NON_BLANK_PATTERN)
      ;

  /// Optional Define-XML for metadata enrichment. Pre-filled from the open
  /// library's {@code SourceUri} when it resolves to a local file; it does not
  /// affect dataset enumeration.
  public static final Property DEFINE_XML_PATH = Property
      .forFile("Define-XML File", "Optional Define-XML used purely for metadata enrichment (codelists, value-level metadata, controlled terminology). Does not affect dataset enumeration. Pre-filled when the open library already has a Define-XML attached. Leave blank to derive metadata from the open library itself.", "")
      .withSection(SECTION_DATA)
      ;

  /// Sentinel value for {@link #CT_PACKAGES} that expands at run-time to the
  /// most recent CT package matching the selected standard.
  public static final String CT_PACKAGE_RECENT = "<recent>";

  /// CT package id(s) to consult. When CT package ids are available the
  /// picker offers {@link #CT_PACKAGE_RECENT} first, then every package id.
  public static final Property CT_PACKAGES = Property
      .forString("CT Packages", "Controlled terminology package IDs, one per line (e.g. sdtmct-2024-09-27). The special value <recent> expands at run-time to the most recent CT package matching the selected standard. It expands in place, so its position matters: the engine takes the FIRST id matching each terminology prefix, and an ADaM run consumes both an adamct and an sdtmct package.", "")
      .withSection(SECTION_METADATA)
      ;

  /// Dynamic-choice key for {@link #USE_RULES} / {@link #EXCLUDE_RULES}.
  public static final String RESOLVER_KEY_RULES = "core-check.rules";

  /// Subset of CORE rule ids to run. Empty = run every rule resolved from the
  /// selected packages. Mutually exclusive with {@link #EXCLUDE_RULES}.
  public static final Property USE_RULES = Property
      .forSomeOrAllOff("Use Rules", "Which CORE rules to run. Leave at 'ALL' to run every rule resolved from the selected rule packages and extra rule files, or open the picker to pick a subset. Empty means all rules run. Mutually exclusive with Exclude Rules.", "", RESOLVER_KEY_RULES)
      .withSection(SECTION_RULES)
      ;

  /// Dynamic-choice key for {@link #USE_TABLES}.
  public static final String RESOLVER_KEY_TABLES = "core-check.tables";

  /// Subset of library data sets to validate. Empty = validate all members.
  /// The reference library ({@link #REFERENCE_LIBRARY}) is unaffected.
  public static final Property USE_TABLES = Property
      .forSomeOrAllOff("Use Data Sets", "Which data sets in the library to validate. Leave at 'ALL' to run every member, or open the picker to pick a subset. Empty means all members are validated. The reference library (if any) is unaffected.", "", RESOLVER_KEY_TABLES)
      .withSection(SECTION_DATA)
      ;

  /// Optional reference library: a second library whose datasets the checks
  /// can see but which are not validated themselves. Offered as a picker over
  /// the other library names in the {@link Context}.
  public static final Property REFERENCE_LIBRARY = Property
      .forString("Reference Library", "Optional library providing reference datasets (e.g. SDTM domains cross-referenced by ADaM rules). Datasets in the reference library are loaded for the checks to see but are not themselves validated.", "")
      .withSection(SECTION_DATA)
      ;

  /// Directory holding the CORE rule corpus: one JSON package per
  /// {@code packages.json} manifest entry. Pre-filled from the configured
  /// rules directory when one is set.
  public static final Property RULES_DIR = Property
      .forDirectory("Rules Directory", "Directory containing the rule corpus: one package JSON per entry in its packages.json manifest. Pre-filled from the configured path (env CDISC_CORE_RULES_DIR or COREJ_RULES_DIR, system property cdisc.core.rules.dir or corej.rules.dir) when one is set — the installed application sets it to the corpus shipped beside it. BLANK when none is set, which is what a plain 'java -jar' or IDE launch sees: fill it in, or no rule packages can be offered. Point it at another corpus to run that one instead; the Rule Packages picker reloads from whatever is here.", "")
      .withSection(SECTION_RULES)
      ;

  /// Additional CORE rule package files layered on top of the base rule set.
  public static final Property RULES_FILES = Property
      .forFiles("Extra Rule Files", "Additional rule package files. These are always layered on top of the base rule set (whether it came from the Rules Directory, the CDISC Library API, or the built-in fallback).", "")
      .withSection(SECTION_RULES)
      ;

  /// Worker threads for rule evaluation within a single dataset; 1 (default)
  /// up to the number of available processors.
  public static final Property RULE_THREADS = Property
      .forInteger("Rule Worker Threads", "Number of platform threads used to evaluate rules within a single dataset. Default 1 (rules evaluated sequentially on the calling thread). Higher values fan rules out across worker threads — useful for big BDS tables. Datasets themselves always validate one after another so peak heap stays low.", 1L, 1L, Runtime.getRuntime().availableProcessors())
      .withSection("Advanced")
      ;

  /// Cap on findings reported per rule and dataset. Blank means "engine
  /// default".
  public static final Property MAX_ERRORS_PER_RULE = Property
      .forInteger("Max Findings per Rule", "Cap on findings reported per rule and dataset. Blank uses the engine default (1000, overridable with -Dcorej.maxErrorsPerRule or $MAX_ERRORS_PER_RULE); 0 or a negative value means unlimited.", 0L)
      .withDefaultValue("")
      .withSection("Advanced")
      ;

  /// Explicit exclude list &mdash; rules to skip when running. Mutually
  /// exclusive with {@link #USE_RULES}.
  public static final Property EXCLUDE_RULES = Property
      .forSomeOrAllOff("Exclude Rules", "CORE rule ids to skip. Mutually exclusive with Use Rules — set one or the other, never both.", "", RESOLVER_KEY_RULES)
      .withSection(SECTION_RULES)
      ;

  /// Dynamic-choice key for {@link #METADATA_PRODUCTS}.
  public static final String RESOLVER_KEY_METADATA_PRODUCTS = "core-check.metadata-products";

  /// Metadata Products to supply, highest precedence first. Empty derives them
  /// from the rule packages (which is what you want unless the metadata
  /// standard must differ from the one the packages imply).
  public static final Property METADATA_PRODUCTS = Property
      .forAnyOf("Metadata Products", "CDISC Library products supplying metadata, highest precedence first. Empty derives them from the selected rule packages, which is what you want unless the metadata standard must differ from the one the packages imply. The picker offers the engine's own product catalogue. Offline, the source is the Pickle Cache; the CDISC Library API's implementation guides join it only when a CDISC Library API key is configured — a seeded CDISC Library Cache alone cannot list products. TIG products are pickle-only.", "", List.of())
      .withSection(SECTION_METADATA)
      .withOrdered(true)
      .withDynamicResolverKey(RESOLVER_KEY_METADATA_PRODUCTS)
      ;

  /// Lowest severity still reported, offered strictest-first; {@code Warning}
  /// is the default.
  public static final Property SEVERITY_THRESHOLD = Property
      .forOneOf("Severity Threshold", "Lowest severity still reported. Reject is strictest; Info reports everything.", "Warning", List.of("Reject", "Error", "Warning", "Info"))
      .withSection("Advanced")
      ;

  /// Directory of cached CDISC Library API responses. Pre-filled from the
  /// configured metadata cache when it exists.
  public static final Property LIBRARY_CACHE_DIR = Property
      .forDirectory("CDISC Library Cache", "Directory holding cached CDISC Library API responses. Lets the run work offline against previously fetched metadata.", "")
      .withSection(SECTION_METADATA)
      ;

  /// Directory holding the Python engine's pickled metadata cache.
  public static final Property PICKLE_CACHE_DIR = Property
      .forDirectory("Pickle Cache", "Directory holding the Python engine's pickled metadata cache. When set, standards metadata is read from it instead of the live CDISC Library API.", "")
      .withSection(SECTION_METADATA)
      ;

  /// External dictionary store (MedDRA, WHODrug, SNOMED CT, LOINC, UNII,
  /// MED-RT and the neoplasm system). Pre-filled from the configured store
  /// (see {@link DictionaryStoreLocator}) when it exists. The per-type
  /// versions are offered by {@link #DICTIONARY_VERSIONS}.
  public static final Property DICTIONARIES_DIR = Property
      .forDirectory("Dictionaries Directory", "External dictionary store (MedDRA, WHODrug, SNOMED CT, LOINC, UNII, MED-RT, neoplasm). Leave blank to use the store this application maintains, in your user directory — seed it from Tools ▸ Manage CDISC Dictionaries. A dictionary is used only when something names its version; with none installed, the rules that need one are skipped rather than failed. ⚠ A directory named here must exist: an unconfigured store skips those rules, but a configured one that is missing fails the whole run.", "")
      .withSection(SECTION_METADATA)
      ;

  /// Per-type dictionary-version property templates, keyed by the
  /// {@link DictionaryType} id, one per type.
  public static final Map<String, Property> DICTIONARY_VERSIONS = dictionaryVersionTemplates();

  /// Dynamic-resolver prefix for the per-type dictionary-version pickers; the
  /// key is {@code <prefix><type-id>}.
  public static final String RESOLVER_KEY_DICTIONARY_VERSIONS_PREFIX = "core-check.dictionary-versions.";

  private static Map<String, Property> dictionaryVersionTemplates() {
    Map<String, Property> out = new LinkedHashMap<>();
    // One template per dictionary type, keyed by type id. Its resolver key is the shared prefix
    // plus that id, for example the prefix followed by the id of a MedDRA type.
    for (DictionaryType type : DictionaryInstallService.types()) {
      out.put(type.id(), Property.forString(
          type.label() + " Version",
          "Installed " + type.label() + " version to bind for this run. "
              + "Leave blank to use whatever the dictionary store's selected-versions.json "
              + "names. Only versions actually installed in the store are offered — a "
              + "version that is not installed cannot be bound.",
          "")
          .withSection(SECTION_METADATA)
          .withDynamicResolverKey(RESOLVER_KEY_DICTIONARY_VERSIONS_PREFIX + type.id()));
    }
    // The map keeps the type order from DictionaryInstallService.types(), and that order drives
    // every dictionary-version list built later.
    return Collections.unmodifiableMap(out);
  }

  private static final List<Property> BASE = List.of(
      RULES_DIR,
      RULE_PACKAGES,
      RULES_FILES,
      USE_RULES,
      EXCLUDE_RULES,
      DEFINE_XML_PATH,
      DEFINE_VERSION,
      REFERENCE_LIBRARY,
      USE_TABLES,
      METADATA_PRODUCTS,
      USE_CASE,
      CT_PACKAGES,
      LIBRARY_CACHE_DIR,
      PICKLE_CACHE_DIR,
      DICTIONARIES_DIR,
      SEVERITY_THRESHOLD,
      MAX_ERRORS_PER_RULE,
      RULE_THREADS);

  /// All registered properties: the base properties followed by the
  /// dictionary-version templates.
  public static final List<Property> ALL = allWithDictionaryVersions();

  private static List<Property> allWithDictionaryVersions() {
    List<Property> out = new ArrayList<>(BASE);
    out.addAll(DICTIONARY_VERSIONS.values());
    // BASE first, then the dictionary templates. The copy is immutable.
    return List.copyOf(out);
  }

  /// Publisher families used when no manifest is available.
  static final List<String> FAMILY_FALLBACK = List.of("CDISC", "FDA", "PMDA");

  // --- Structure-attribute recognition maps ----------------------------------

  private static final String SENDIG_AR = "sendig-ar";
  private static final String SENDIG_DART = "sendig-dart";
  private static final String SENDIG_GENETOX = "sendig-genetox";
  private static final String TIG = "tig";

  /// Standard roots used when no manifest is available.
  static final List<String> STANDARD_ROOTS = List.of(
      ADAMIG, SDTMIG, SENDIG, SENDIG_AR, SENDIG_DART, SENDIG_GENETOX, TIG);

  /// Standard root → CT root. All SEND variants map to {@code sendct}, ADaM
  /// to {@code adamct}, SDTM to {@code sdtmct}. TIG has no CT root.
  private static final Map<String, String> CT_ROOT_PER_STANDARD = Map.of(
      SDTMIG, "sdtmct",
      ADAMIG, "adamct",
      SENDIG, "sendct",
      SENDIG_AR, "sendct",
      SENDIG_DART, "sendct",
      SENDIG_GENETOX, "sendct");

  /// Alias → canonical standard root, probed longest-alias-first via
  /// {@link #normalizeStandardRoot}. Keys are normalised (lowercase,
  /// non-alphanumeric stripped).
  private static final Map<String, String> STANDARD_ALIASES;

  static {
    // The insertion order here does not decide matching, because normalizeStandardRoot re-sorts
    // the aliases by length. Keys must stay in the compact form (lowercase, alphanumeric only) or
    // they can never match.
    LinkedHashMap<String, String> m = new LinkedHashMap<>();
    m.put("sendiggenetox", SENDIG_GENETOX);
    m.put("sendigdart", SENDIG_DART);
    m.put("sendigar", SENDIG_AR);
    m.put("sdtmig", SDTMIG);
    m.put("adamig", ADAMIG);
    // This is reached only when no longer SEND variant alias matched first.
    m.put("sendig", SENDIG);     // any other "SENDIG" name → main SEND IG
    m.put("sdtm", SDTMIG);
    m.put("adam", ADAMIG);
    m.put("send", SENDIG);
    m.put("tig", TIG);
    STANDARD_ALIASES = Collections.unmodifiableMap(m);
  }

  /// Known versions per standard root, used when no manifest is available.
  static final Map<String, List<String>> VERSIONS_PER_STANDARD;

  static {
    LinkedHashMap<String, List<String>> m = new LinkedHashMap<>();
    m.put(ADAMIG, List.of("1-0", "1-1", "1-2", "1-3"));
    m.put(SDTMIG, List.of("3-1-2", "3-1-3", "3-2", "3-3", "3-4"));
    m.put(SENDIG, List.of("3-0", "3-1", "3-1-1"));
    m.put(SENDIG_AR, List.of("1-0"));
    m.put(SENDIG_DART, List.of("1-1", "1-2"));
    m.put(SENDIG_GENETOX, List.of("1-0"));
    m.put(TIG, List.of("1-0"));
    VERSIONS_PER_STANDARD = Collections.unmodifiableMap(m);
  }

  /// All known versions, deduplicated, in {@link #VERSIONS_PER_STANDARD}
  /// order. Computed once at class load.
  static final List<String> ALL_VERSIONS;

  static {
    // Shared versions such as "1-0", which appears under adamig, sendig-ar, sendig-genetox and
    // tig, appear once, at the position where they were first seen.
    LinkedHashSet<String> s = new LinkedHashSet<>();
    for (List<String> vs : VERSIONS_PER_STANDARD.values()) {
      s.addAll(vs);
    }
    ALL_VERSIONS = List.copyOf(s);
  }

  /// Define-XML versions offered in the picker, oldest first.
  private static final List<String> DEFINE_VERSIONS = List.of(
      "1.0", "2.0", "2.1", "2.2");

  /// TIG use cases; the picker puts an empty option ahead of them.
  static final List<String> USE_CASES = List.of("INDH", "NONCLIN", "PROD");

  // -- accessor convenience --------------------------------------------------

  /// Value of {@code aProperty} in {@code aProperties}, matched by property
  /// name. Falls back to the property's default when the entry is absent or
  /// mapped to {@code null}; {@code null} when no property is given.
  public static @Nullable String get(final @Nullable Map<Property, String> aProperties,
                                     final @Nullable Property aProperty) {
    if (aProperties == null || aProperty == null) {
      // With no map, the property's default is returned; with no property, null is returned.
      return aProperty != null ? aProperty.defaultValue() : null;
    }
    final String lookupName = aProperty.name();
    for (final Map.Entry<Property, String> e : aProperties.entrySet()) {
      // Properties are matched by name, not identity, because buildFor hands out rebuilt copies
      // (toBuilder, withDefaultValue). The dialog's map can therefore hold keys that differ from
      // these constants but share their names. The first entry with a matching name wins. A null
      // key is skipped, and a null value falls back to the default.
      if (e.getKey() != null && lookupName.equals(e.getKey().name())) {
        return e.getValue() != null ? e.getValue() : aProperty.defaultValue();
      }
    }
    return aProperty.defaultValue();
  }

  /// The selected rule packages, parsed from the {@link #RULE_PACKAGES} value.
  public static List<String> rulePackages(final @Nullable Map<Property, String> aProperties) {
    // A blank or unset value gives an empty list. Tokens are trimmed, and their order is kept.
    return parseList(get(aProperties, RULE_PACKAGES));
  }

  /// Splits a value on line breaks and commas into trimmed, non-empty tokens;
  /// empty for a blank or {@code null} value.
  public static List<String> parseList(final @Nullable String aValue) {
    // Blank or null input gives an immutable empty list. Any other input gives a new mutable list.
    if (aValue == null || aValue.isBlank()) {
      return List.of();
    }
    final List<String> out = new ArrayList<>();
    // Line breaks and commas are both separators, so "a, b\r\nc" gives [a, b, c]. The CR and LF of
    // a CRLF each split, and the empty token between them is dropped along with any blanks from
    // doubled commas.
    for (final String token : Arrays.asList(aValue.split("[\\r\\n,]"))) {
      final String trimmed = token.trim();
      if (!trimmed.isEmpty()) {
        out.add(trimmed);
      }
    }
    return out;
  }

  /// Runtime context the dialog builder reads. All fields nullable.
  ///
  /// @param access       CORE library access used to list the CT package ids,
  ///                     or {@code null}
  /// @param metadata     the metadata library supplying the pre-fill values,
  ///                     or {@code null}
  /// @param otherLibraryNames names offered as reference-library candidates,
  ///                     or {@code null}
  public record Context(
      @Nullable CoreLibraryAccess access,
      @Nullable IMetadataLibrary metadata,
      @Nullable List<String> otherLibraryNames) {
    /** Context without reference-library candidates. */
    public Context(@Nullable CoreLibraryAccess aAccess, @Nullable IMetadataLibrary aMetadata) {
      // No candidate names are given, so the reference picker offers only the empty "no reference"
      // slot.
      this(aAccess, aMetadata, null);
    }
  }

  // -- dialog assembly -------------------------------------------------------

  /// Build the full property list for the current runtime.
  ///
  /// @param aMetadata metadata library for field pre-fills, or {@code null}
  /// @return the property list, manifest-driven where applicable
  public static List<Property> buildFor(@Nullable IMetadataLibrary aMetadata) {
    // With no candidate names, the reference picker offers only the empty slot.
    return buildFor(aMetadata, null);
  }

  /// As {@link #buildFor(IMetadataLibrary)}, plus the names of other registered
  /// libraries offered as the {@link #REFERENCE_LIBRARY} candidates.
  ///
  /// @param aMetadata            metadata library for field pre-fills, or {@code null}
  /// @param aOtherLibraryNames   registered library names other than the
  ///                             target, or {@code null}
  @SuppressWarnings("resource")
  public static List<Property> buildFor(@Nullable IMetadataLibrary aMetadata,
                                        @Nullable List<String> aOtherLibraryNames) {
    // uses the configured CORE library access when there is one
    return buildFor(new Context(CoreLibraryAccess.openIfConfigured().orElse(null), aMetadata, aOtherLibraryNames));
  }

  /// As {@link #buildFor(IMetadataLibrary, List)}, driven by a full {@link Context}.
  ///
  /// <ul>
  ///   <li>{@link #RULE_PACKAGES} offers the manifest's package names and
  ///       pre-selects those for the library's detected standard and version.</li>
  ///   <li>{@code DefineVersion} pre-fills {@link #DEFINE_VERSION};
  ///       {@code SourceUri} pre-fills {@link #DEFINE_XML_PATH} when it
  ///       resolves to a local file.</li>
  ///   <li>{@link #CT_PACKAGES} pre-fills from the library's {@code CtPackages},
  ///       else to {@link #CT_PACKAGE_RECENT} when CT package ids are available.</li>
  ///   <li>{@link #RULES_DIR}, {@link #LIBRARY_CACHE_DIR} and
  ///       {@link #DICTIONARIES_DIR} pre-fill from configured paths.</li>
  /// </ul>
  ///
  /// @param aContext runtime context, or {@code null}
  public static List<Property> buildFor(@Nullable Context aContext) {
    // A null context behaves like one with no access, no metadata and no reference candidates.
    Context ctx = aContext != null ? aContext : new Context(null, null);
    // Rules directory the launcher is configured with, if any.
    final String configuredRulesDir = CoreEngineRunner.resolveConfiguredRulesDir();
    // packages.json source: the configured rules directory when set,
    // otherwise the effective rules directory of the validation service.
    final String manifestDir = configuredRulesDir != null && !configuredRulesDir.isBlank()
        ? configuredRulesDir : StudyValidationService.effectiveRulesDir();
    final RulePackageManifest manifest = loadManifest(manifestDir);
    // detected standard / version pick the default rule packages
    final String detectedStandard = normalizeStandardRoot(readMeta(ctx.metadata, "StandardName"));
    // The version must be in dashed form to line up with the manifest versions used to pick
    // default packages.
    final String detectedVersion = normalizeVersion(readMeta(ctx.metadata, "StandardVersion"));
    // Pre-fill DEFINE_VERSION only from a known version; anything else leaves
    // it blank.
    final String detectedDefineVersion = normalizeDefineVersion(readMeta(ctx.metadata, "DefineVersion"));
    // Pre-fill DEFINE_XML_PATH from the library source URI when that URI
    // resolves to a local file; otherwise blank.
    final String detectedDefineUri = readMeta(ctx.metadata, "SourceUri");
    // A URI that does not resolve to a local file gives null, and the path then pre-fills as "".
    final Path detectedDefine = DefineCheckRunner.toLocalPathOrNull(detectedDefineUri);
    final String detectedDefinePath = detectedDefine != null ? detectedDefine.toString() : "";
    // CT packages recorded in the library's metadata, blank when none.
    final String detectedCtPackages = readMeta(ctx.metadata, "CtPackages");
    // Rule packages picker: every manifest package, with the packages for the
    // detected standard and version pre-selected.
    final Property rulePackagesProp = RULE_PACKAGES.toBuilder()
        .type(PropertyType.ANY_OF)
        .allowedValues(manifestPackageNames(manifest))
        .defaultValue(defaultPackagesFor(manifest, detectedStandard, detectedVersion))
        .build();
    // Empty first option so runs without a TIG package need no use case.
    final List<String> useCaseValues = new ArrayList<>();
    // The empty slot comes first so it is the value shown when no TIG package is selected.
    useCaseValues.add("");
    useCaseValues.addAll(USE_CASES);
    // Not editable, so only "" or one of USE_CASES can be chosen.
    final Property useCaseProp = USE_CASE.toBuilder()
        .type(PropertyType.ONE_OF)
        .allowedValues(List.copyOf(useCaseValues))
        .editable(false)
        .build();
    // This field stays editable, so a version outside DEFINE_VERSIONS can still be typed. The
    // pre-fill is only ever one of the listed versions or "".
    final Property defineVersionProp = DEFINE_VERSION.toBuilder()
        .type(PropertyType.ONE_OF)
        .allowedValues(DEFINE_VERSIONS)
        .editable(true)
        .defaultValue(detectedDefineVersion)
        .build();
    final Property defineXmlPathProp = DEFINE_XML_PATH.withDefaultValue(detectedDefinePath);
    // CT package ids available through the library access; empty list → plain
    // text property, non-empty → ANY_OF picker with a leading sentinel.
    final List<String> ctPackageIds = ctx.access != null ? ctx.access.listCtPackageIds() : List.of();
    final Property ctPackagesProp;
    if (!ctPackageIds.isEmpty()) {
      // One extra slot is reserved for the sentinel, which always comes first in the picker.
      final List<String> withSentinel = new ArrayList<>(ctPackageIds.size() + 1);
      withSentinel.add(CT_PACKAGE_RECENT);
      withSentinel.addAll(ctPackageIds);
      // The library's recorded CT packages when present, else the RECENT
      // sentinel.
      final String ctPackagesDefault = !CDT.isBlankOrNull(detectedCtPackages)
          ? detectedCtPackages : CT_PACKAGE_RECENT;
      ctPackagesProp = CT_PACKAGES.toBuilder()
          .type(PropertyType.ANY_OF)
          .allowedValues(withSentinel)
          .defaultValue(ctPackagesDefault)
          .build();
    } else {
      // Manual entry, still pre-filled with the library's recorded CT packages.
      final String ctPackagesDefault = detectedCtPackages != null
          ? detectedCtPackages
          : "";
      ctPackagesProp = CT_PACKAGES.withDefaultValue(ctPackagesDefault);
    }
    // Only null counts as "not configured" here, so a blank configured value still replaces the
    // default. That differs from the blank check used for the manifest directory above.
    final Property rulesDirProp = configuredRulesDir != null
        ? RULES_DIR.withDefaultValue(configuredRulesDir) : RULES_DIR;
    // Pre-fill LIBRARY_CACHE_DIR with the configured metadata cache when it exists.
    final Path metadataCache = MetadataCacheLocator.configuredCache();
    // The configured cache is pre-filled only when it exists as a directory; otherwise the field
    // keeps its blank default.
    final String configuredLibraryCacheDir = metadataCache != null && Files.isDirectory(metadataCache)
        ? metadataCache.toString() : null;
    final Property libraryCacheDirProp = configuredLibraryCacheDir != null
        ? LIBRARY_CACHE_DIR.withDefaultValue(configuredLibraryCacheDir) : LIBRARY_CACHE_DIR;
    // Pre-fill DICTIONARIES_DIR with the configured store when it exists.
    final Path dictionaryStore = DictionaryStoreLocator.configuredStore();
    // As with the cache, a configured store that does not exist is not pre-filled. The same Path,
    // even if missing, is still passed on for the version pickers.
    final String configuredDictionariesDir = dictionaryStore != null && Files.isDirectory(dictionaryStore)
        ? dictionaryStore.toString() : null;
    final Property dictionariesDirProp = configuredDictionariesDir != null
        ? DICTIONARIES_DIR.withDefaultValue(configuredDictionariesDir) : DICTIONARIES_DIR;
    final List<Property> dictionaryVersionProps = dictionaryVersionPropertiesFor(dictionaryStore);
    // REFERENCE_LIBRARY: ONE_OF picker over the other library names, with an
    // empty first slot for "no reference data".
    final LinkedHashSet<String> refAllowed = new LinkedHashSet<>();
    // The empty first slot means "no reference library". The set also drops duplicate names, and a
    // library name that is itself "" merges into this slot.
    refAllowed.add("");
    final List<String> libs = ctx.otherLibraryNames;
    if (libs != null) {
      refAllowed.addAll(libs);
    }
    final Property referenceLibraryProp = REFERENCE_LIBRARY.toBuilder()
        .type(PropertyType.ONE_OF)
        .allowedValues(List.copyOf(refAllowed))
        .editable(false)
        .build();
    // The order matches BASE except that the per-type dictionary-version properties are placed
    // right after DICTIONARIES_DIR. In ALL they sit at the very end.
    final List<Property> out = new ArrayList<>(List.of(
        rulesDirProp,
        rulePackagesProp,
        RULES_FILES,
        USE_RULES,
        EXCLUDE_RULES,
        defineXmlPathProp,
        defineVersionProp,
        referenceLibraryProp,
        USE_TABLES,
        METADATA_PRODUCTS,
        useCaseProp,
        ctPackagesProp,
        libraryCacheDirProp,
        PICKLE_CACHE_DIR,
        dictionariesDirProp));
    out.addAll(dictionaryVersionProps);
    // The Advanced-section properties always close the list.
    out.addAll(List.of(SEVERITY_THRESHOLD, MAX_ERRORS_PER_RULE, RULE_THREADS));
    // The result is immutable; callers must copy it before changing it.
    return List.copyOf(out);
  }

  /** One per-type dictionary-version property offering the versions installed
   *  in {@code aStore}: a non-editable ONE_OF whose first slot is the empty
   *  string. A {@code null} or missing store offers the empty slot alone.
   *
   *  @param aStore the configured dictionary store, or {@code null}
   *  @return one property per dictionary type, in {@link #DICTIONARY_VERSIONS} order */
  private static List<Property> dictionaryVersionPropertiesFor(final @Nullable Path aStore) {
    // A store that is null or not a directory offers only the empty slot for every type, and
    // installedVersions is not called.
    final Path store = aStore != null && Files.isDirectory(aStore) ? aStore : null;
    final List<Property> out = new ArrayList<>();
    for (final Map.Entry<String, Property> entry : DICTIONARY_VERSIONS.entrySet()) {
      final List<String> installed = store != null
          ? DictionaryInstallService.installedVersions(store, entry.getKey()) : List.of();
      final List<String> allowed = new ArrayList<>();
      // The empty first slot, also the default, means "use the store's selected-versions.json",
      // matching the template's description.
      allowed.add("");
      allowed.addAll(installed);
      out.add(entry.getValue().toBuilder()
          .type(PropertyType.ONE_OF)
          .allowedValues(List.copyOf(allowed))
          .editable(false)
          .defaultValue("")
          .build());
    }
    // The output follows DICTIONARY_VERSIONS order, which is the order of
    // DictionaryInstallService.types().
    return List.copyOf(out);
  }

  /// Distinct package short names from the manifest, in manifest order;
  /// empty when there is no manifest.
  private static List<String> manifestPackageNames(final @Nullable RulePackageManifest aManifest) {
    // Without a manifest, the package picker offers no choices.
    if (aManifest == null) {
      return List.of();
    }
    final List<String> out = new ArrayList<>();
    for (final RulePackageManifest.Entry e : aManifest.packages()) {
      final String shortName = shortNameOf(e);
      // Two entries with the same file stem collapse into one picker value. The first occurrence
      // fixes its position.
      if (shortName != null && !out.contains(shortName)) {
        out.add(shortName);
      }
    }
    return List.copyOf(out);
  }

  /// Comma-separated short names of the manifest entries for the given
  /// standard and version; empty when the manifest, standard or version is
  /// missing.
  private static String defaultPackagesFor(
      final @Nullable RulePackageManifest aManifest,
      final @Nullable String aStandard,
      final @Nullable String aVersion) {
    // No detected standard or version means no pre-selection, and the package picker starts empty.
    if (aManifest == null
        || aStandard == null || aStandard.isBlank()
        || aVersion == null || aVersion.isBlank()) {
      return "";
    }
    final List<String> out = new ArrayList<>();
    // The standard and version passed here are the normalised forms: a lowercase root such as
    // "sdtmig" and a dashed version such as "3-4".
    for (final RulePackageManifest.Entry e : aManifest.forStandardVersion(aStandard, aVersion)) {
      final String shortName = shortNameOf(e);
      if (shortName != null && !out.contains(shortName)) {
        out.add(shortName);
      }
    }
    // The ", " separator round-trips through parseList, which splits on the comma and trims the
    // space.
    return String.join(", ", out);
  }

  /// The short package name for one manifest entry &mdash; the stem of its
  /// file, with the {@code rules-} prefix dropped (e.g.
  /// {@code rules-cdisc-sdtmig-3-4.json} → {@code cdisc-sdtmig-3-4}). Null
  /// when the entry has no file.
  static @Nullable String shortNameOf(final RulePackageManifest.Entry aEntry) {
    final String file = aEntry.file();
    // Entries without a file give null, and both package-name builders skip them.
    if (file == null || file.isBlank()) {
      return null;
    }
    final String stem = file.endsWith(".json")
        ? file.substring(0, file.length() - ".json".length())
        : file;
    // The ".json" suffix is removed first and then the "rules-" prefix, so
    // "rules-cdisc-sdtmig-3-4.json" becomes "cdisc-sdtmig-3-4". A file without either affix keeps
    // its name unchanged.
    return stem.startsWith("rules-")
        ? stem.substring("rules-".length()) : stem;
  }

  /// Load the package manifest from {@code aRulesDirValue}, or {@code null}
  /// when the value is blank / not a directory / unreadable / has no packages.
  static @Nullable RulePackageManifest loadManifest(final @Nullable String aRulesDirValue) {
    if (CDT.isBlankOrNull(aRulesDirValue)) {
      return null;
    }
    // Path.of can throw InvalidPathException, a RuntimeException, for a malformed value. It is
    // caught below together with read errors.
    try {
      final Path dir = Path.of(aRulesDirValue);
      // A path that is not a directory, including one that does not exist, is treated as no
      // manifest and is not reported as an error.
      if (!Files.isDirectory(dir)) {
        return null;
      }
      final RulePackageManifest manifest = RulePackageManifest.load(dir);
      // A manifest with no packages is treated like no manifest at all, so the callers fall back
      // to FAMILY_FALLBACK, STANDARD_ROOTS and VERSIONS_PER_STANDARD instead of offering empty
      // lists.
      return manifest.packages().isEmpty() ? null : manifest;
    } catch (final IOException | RuntimeException ex) {
      // best-effort: an unreadable manifest degrades to an empty package menu
      LOGGER.log(System.Logger.Level.DEBUG, "Could not load rules manifest from " + aRulesDirValue
          + ": " + ex.getMessage(), ex);
      // Every failure returns null, so the dialog still opens with an empty package picker.
      return null;
    }
  }

  /// Distinct publisher families found in the manifest, manifest-order;
  /// {@link #FAMILY_FALLBACK} when the manifest is absent.
  static List<String> manifestFamilies(final @Nullable RulePackageManifest aManifest) {
    // The fallback is the shared constant list, not a copy.
    if (aManifest == null) {
      return FAMILY_FALLBACK;
    }
    final LinkedHashSet<String> out = new LinkedHashSet<>();
    for (final RulePackageManifest.Entry e : aManifest.packages()) {
      // A family value repeated across entries is kept once, in first-seen order.
      out.add(e.family());
    }
    return List.copyOf(out);
  }

  /// Distinct encoded standards found in the manifest, manifest-order;
  /// {@link #STANDARD_ROOTS} when the manifest is absent.
  static List<String> manifestStandards(final @Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return STANDARD_ROOTS;
    }
    final LinkedHashSet<String> out = new LinkedHashSet<>();
    for (final RulePackageManifest.Entry e : aManifest.packages()) {
      // Standards are encoded with RulePackageManifest.enc, so the values follow the manifest's
      // encoding, not the raw entry text.
      out.add(RulePackageManifest.enc(e.standard()));
    }
    return List.copyOf(out);
  }

  /// Manifest versions grouped by standard (encoded standard → its distinct
  /// encoded versions, manifest-order); {@link #VERSIONS_PER_STANDARD} when
  /// the manifest is absent.
  static Map<String, List<String>> manifestVersions(final @Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return VERSIONS_PER_STANDARD;
    }
    final LinkedHashMap<String, LinkedHashSet<String>> collect = new LinkedHashMap<>();
    for (final RulePackageManifest.Entry e : aManifest.packages()) {
      // Versions are grouped under their encoded standard. Duplicates are dropped, and both the
      // standards and their versions keep first-seen order.
      collect.computeIfAbsent(RulePackageManifest.enc(e.standard()), s -> new LinkedHashSet<>())
          .add(RulePackageManifest.enc(e.version()));
    }
    final LinkedHashMap<String, List<String>> out = new LinkedHashMap<>();
    // Every version set is frozen into an immutable list, and the map itself is wrapped as
    // unmodifiable.
    collect.forEach((k, v) -> out.put(k, List.copyOf(v)));
    return Collections.unmodifiableMap(out);
  }

  /// Raw metadata-attribute value, trimmed. Returns "" when no metadata is
  /// given or the attribute isn't recorded.
  private static String readMeta(final @Nullable IMetadataLibrary aMetadata, final @Nullable String aKey) {
    // A missing library or key gives "", so the normalisers downstream never see null from here.
    if (aMetadata == null || aKey == null) {
      return "";
    }
    // The value is converted with toString and then trimmed, so non-string attributes are
    // accepted.
    return aMetadata.getMetaValue(aKey)
        .map(Object::toString)
        .map(String::trim)
        .orElse("");
  }

  /// Map a raw {@code StandardName} metadata value onto the lowercase
  /// standard root. Tolerates case, punctuation and a trailing version stamp
  /// ({@code "SENDIG 3.1"} → {@code "sendig"}). The longest matching alias wins
  /// so {@code "SENDIG-GENETOX"} resolves to {@code "sendig-genetox"}, not
  /// {@code "sendig"}. Returns "" for blank / unrecognised input.
  static String normalizeStandardRoot(final @Nullable String aRaw) {
    // Blank input is returned as "", the same as an unrecognised name.
    if (aRaw == null || aRaw.isBlank()) {
      return "";
    }
    // Case and every non-alphanumeric character are dropped before matching, so a version stamp
    // stays glued on: "SENDIG 3.1" becomes "sendig31", which still contains "sendig". Matching
    // uses contains, not equals, so any name that embeds an alias is accepted.
    final String compact = aRaw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    // Aliases are tried longest first, so a longer alias that contains a shorter one wins.
    // "sendiggenetox" is tested before "sendig", and "sdtmig" before "sdtm". The sort is stable,
    // so aliases of equal length keep their insertion order. The list is rebuilt on every call.
    final List<String> aliasesByLengthDesc = STANDARD_ALIASES.keySet().stream()
        .sorted((a, b) -> Integer.compare(b.length(), a.length()))
        .toList();
    for (final String alias : aliasesByLengthDesc) {
      if (compact.contains(alias)) {
        // The alias comes from the map's own key set, so the lookup cannot miss; the null check
        // exists only to satisfy the nullness annotations.
        return Objects.requireNonNull(STANDARD_ALIASES.get(alias));
      }
    }
    return "";
  }

  /// CT root for a standard, or {@code null} when the standard is not
  /// recognised or has no CT root (TIG).
  public static @Nullable String ctRootFor(final @Nullable String aStandard) {
    // Input is normalised first, so "SDTMIG 3.4" gives "sdtmct" and any SEND variant gives
    // "sendct".
    final String normalized = normalizeStandardRoot(aStandard);
    if (normalized.isEmpty()) {
      return null;
    }
    // TIG is a recognised root but has no CT entry, so null is returned for it as well as for
    // unknown input.
    return CT_ROOT_PER_STANDARD.get(normalized);
  }

  /// Map a raw {@code StandardVersion} metadata value onto the dash form
  /// ({@code "3.1.3"} → {@code "3-1-3"}). "" for blank input.
  static String normalizeVersion(final @Nullable String aRaw) {
    // Only the dots are replaced: "3.1.3" becomes "3-1-3", "3.4" becomes "3-4", and a value
    // already in dashed form passes through unchanged.
    return aRaw == null || aRaw.isBlank() ? "" : aRaw.trim().replace('.', '-');
  }

  /// Map a raw {@code DefineVersion} metadata value onto the Define-XML
  /// dropdown's dot form ({@code "2.1.0"} → {@code "2.1"}).
  /// Returns "" when the value isn't a recognised Define-XML version,
  /// leaving the dropdown blank rather than defaulting to an arbitrary choice.
  static String normalizeDefineVersion(final @Nullable String aRaw) {
    // A blank value leaves the Define-XML version dropdown empty.
    if (aRaw == null || aRaw.isBlank()) {
      return "";
    }
    final String trimmed = aRaw.trim();
    for (final String v : DEFINE_VERSIONS) {
      // Candidates are tried oldest first and the first prefix match wins, so "2.1.0" maps to
      // "2.1". A value that matches none of them gives "" rather than a guessed version.
      if (trimmed.equals(v) || trimmed.startsWith(v)) {
        return v;
      }
    }
    return "";
  }
}
