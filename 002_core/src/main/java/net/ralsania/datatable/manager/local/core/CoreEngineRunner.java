package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.ralsania.corej.core.CoreLibraryAccess;
import net.ralsania.corej.core.RulePackageLoader;
import net.ralsania.corej.core.RulePackageManifest;
import net.ralsania.corej.core.metadata.MetadataProductCatalogue;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.RuleCore;
import net.ralsania.corej.core.model.RulePackage;
import net.ralsania.corej.core.model.StandardRef;
import net.ralsania.corej.core.run.CancelledException;
import net.ralsania.corej.core.run.ProgressListener;
import net.ralsania.corej.core.run.StudyValidationParams;
import net.ralsania.corej.core.run.StudyValidationResult;
import net.ralsania.corej.core.run.StudyValidationService;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * Engine invoker: translates the property-table values into a {@link StudyValidationService}
 * call and returns the standard {@link ValidationReport}.
 */
public final class CoreEngineRunner {

	private static final System.Logger LOGGER = System.getLogger(CoreEngineRunner.class.getName());

	/**
	 * Environment variable naming the directory of a CDISC CORE rules-package pack
	 * (one {@code rules-*.json} per package plus {@code packages.json}).
	 */
	public static final String ENV_CDISC_CORE_RULES_DIR = "CDISC_CORE_RULES_DIR";

	/** System-property equivalent of {@link #ENV_CDISC_CORE_RULES_DIR}. */
	public static final String SP_CDISC_CORE_RULES_DIR = "cdisc.core.rules.dir";

	/** Fallback environment variable for the rules directory. */
	public static final String ENV_COREJ_RULES_DIR = "COREJ_RULES_DIR";

	/** System-property equivalent of {@link #ENV_COREJ_RULES_DIR}. */
	public static final String SP_COREJ_RULES_DIR = "corej.rules.dir";

	/**
	 * Resolves the configured rules directory from the (env, system property)
	 * chain; {@code null} when none is set.
	 */
	public static @Nullable String resolveConfiguredRulesDir() {
		// Precedence is CDISC env var, then CDISC system property, then the COREJ env var, then
		// the COREJ system property.
		for (String candidate : new String[] {
				System.getenv(ENV_CDISC_CORE_RULES_DIR), System.getProperty(SP_CDISC_CORE_RULES_DIR),
				System.getenv(ENV_COREJ_RULES_DIR), System.getProperty(SP_COREJ_RULES_DIR)
		}) {
			// First non-blank value in precedence order wins.
			if (candidate != null && !candidate.isBlank()) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Leading-letter family of a CDISC CORE id ("CORE-000123" -> "CORE"); ids with no
	 * leading letters group under "OTHER".
	 */
	private static String ruleFamilyOf(String aCoreId) {
		int i = 0;
		while (i < aCoreId.length() && Character.isLetter(aCoreId.charAt(i))) {
			i++;
		}
		// Examples: "CORE-000123" gives "CORE", and "123-A" gives "OTHER" because it has no
		// leading letters.
		return i == 0 ? "OTHER" : aCoreId.substring(0, i);
	}

	private final IDataTableManager manager;

	public CoreEngineRunner(IDataTableManager aManager) {
		manager = aManager;
	}

	/**
	 * Runs a CDISC CORE validation against a library with no reference data. Returns the
	 * validation report.
	 */
	public ValidationReport run(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties)
			throws IOException {
		return run(aLibrary, null, aProperties);
	}

	/**
	 * Runs a CDISC CORE validation against a library, optionally joined with a
	 * reference library. Returns the validation report.
	 */
	public ValidationReport run(IDataTableLibraryRef aLibrary,
			@Nullable IDataTableLibraryRef aReferenceLibrary, Map<Property, String> aProperties)
			throws IOException {
		return run(aLibrary, aReferenceLibrary, aProperties, null);
	}

	/**
	 * Cancellable overload: {@code aProgressListener} receives
	 * {@link #toProgressListener(ILoadingProgressListener, AtomicBoolean) dataset-granularity}
	 * events and drives the cancellation token; a non-zero return cancels the run into an
	 * {@link java.io.InterruptedIOException}. {@code null} preserves the
	 * uncancellable behaviour.
	 */
	public ValidationReport run(IDataTableLibraryRef aLibrary,
			@Nullable IDataTableLibraryRef aReferenceLibrary, Map<Property, String> aProperties,
			@Nullable ILoadingProgressListener aProgressListener) throws IOException {
		if (aLibrary == null) {
			throw new IOException("No library provided.");
		}
		String libraryUri = aLibrary.getUri();
		if (libraryUri == null || libraryUri.isBlank()) {
			throw new IOException("The selected library has no URI to validate.");
		}
		List<String> packages = CoreCheckProperties.rulePackages(aProperties);
		List<String> ruleFiles = localPathStrings(CoreCheckProperties
				.parseList(CoreCheckProperties.get(aProperties, CoreCheckProperties.RULES_FILES)));
		// A run needs at least one rule source: a selected package or an extra file.
		if (packages.isEmpty() && ruleFiles.isEmpty()) {
			throw new IOException("Select at least one rule package, or supply an extra rule file.");
		}
		List<String> includeRules = CoreCheckProperties
				.parseList(CoreCheckProperties.get(aProperties, CoreCheckProperties.USE_RULES));
		List<String> excludeRules = CoreCheckProperties
				.parseList(CoreCheckProperties.get(aProperties, CoreCheckProperties.EXCLUDE_RULES));
		// Setting both an include list and an exclude list is rejected up front.
		if (!includeRules.isEmpty() && !excludeRules.isEmpty()) {
			throw new IOException(
					"Use Rules and Exclude Rules are mutually exclusive \u2014 set one or the other.");
		}
		StudyValidationParams.Builder pb = StudyValidationParams.builder().manager(manager).dataLibrary(libraryUri)
				.rulesPackages(packages).rulesFiles(ruleFiles)
				.includeRules(includeRules).excludeRules(excludeRules)
				.metadataProducts(listOf(aProperties, CoreCheckProperties.METADATA_PRODUCTS))
				// Replace the <recent> sentinel with concrete package ids before the value
				// reaches the service.
				.controlledTerminologyPackages(expandRecentSentinel(
						listOf(aProperties, CoreCheckProperties.CT_PACKAGES), packages,
						localPathString(CoreCheckProperties.get(aProperties, CoreCheckProperties.RULES_DIR))))
				.datasetFilter(new LinkedHashSet<>(listOf(aProperties, CoreCheckProperties.USE_TABLES)))
				.ruleThreads(resolveRuleThreads(aProperties))
				.maxErrorsPerRule(resolveMaxErrorsPerRule(aProperties));
		// Each optional setting reaches the builder only when non-blank, so an absent property
		// keeps the builder's default.
		blankToLocalPath(aProperties, CoreCheckProperties.DEFINE_XML_PATH, pb::defineXmlPath);
		blankToNull(aProperties, CoreCheckProperties.DEFINE_VERSION, pb::defineVersion);
		blankToNull(aProperties, CoreCheckProperties.USE_CASE, pb::useCase);
		blankToLocalPath(aProperties, CoreCheckProperties.RULES_DIR, pb::rulesDir);
		blankToLocalPath(aProperties, CoreCheckProperties.LIBRARY_CACHE_DIR, pb::cacheDir);
		blankToLocalPath(aProperties, CoreCheckProperties.PICKLE_CACHE_DIR, pb::pickleCacheDir);
		blankToLocalPath(aProperties, CoreCheckProperties.DICTIONARIES_DIR, pb::dictionariesDir);
		// Leave the builder's severity untouched for a missing, blank or unparseable value.
		Severity threshold = Severity.parseOrNull(
				CoreCheckProperties.get(aProperties, CoreCheckProperties.SEVERITY_THRESHOLD));
		if (threshold != null) {
			pb.severityThreshold(threshold);
		}
		applyDictionaryVersions(aProperties, pb);
		// The run reads the datasets of both libraries through DatasetEntry, each loaded on first use.
		Map<String, Map<String, Supplier<IDataTable>>> datasets = new LinkedHashMap<>();
		datasets.put(libraryUri, DatasetEntry.of(manager, aLibrary));
		// A reference library without a URI is ignored, as if none had been given.
		if (aReferenceLibrary != null && aReferenceLibrary.getUri() != null) {
			pb.referenceData(List.of(aReferenceLibrary.getUri()));
			datasets.put(aReferenceLibrary.getUri(), DatasetEntry.of(manager, aReferenceLibrary));
		}
		pb.datasets(datasets);
		// The flag is only wired into the builder when a listener exists. Without one, nothing can
		// set it, and the run cannot be cancelled.
		AtomicBoolean cancelled = new AtomicBoolean();
		if (aProgressListener != null) {
			pb.progressListener(toProgressListener(aProgressListener, cancelled));
			// The service polls the flag through this supplier. Once the listener has returned
			// non-zero, the flag stays true for the rest of the run.
			pb.cancellation(cancelled::get);
		}
		try {
			// A CancelledException is rethrown as InterruptedIOException so callers see
			// cancellation through the declared IOException contract. The original exception is
			// kept as the cause.
			StudyValidationResult result = new StudyValidationService().validate(pb.build());
			return result.report();
		} catch (CancelledException ex) {
			InterruptedIOException cancel = new InterruptedIOException("CDISC CORE check cancelled.");
			cancel.initCause(ex);
			throw cancel;
		}
	}

	/**
	 * Copies the configured dictionary versions (one property per key in
	 * {@link CoreCheckProperties#DICTIONARY_VERSIONS}) into the builder's dictionary-version
	 * overrides; blank values are left unset.
	 */
	static void applyDictionaryVersions(@Nullable Map<Property, String> aProperties,
			StudyValidationParams.Builder aBuilder) {
		Map<String, String> versions = resolveDictionaryVersions(aProperties);
		// An empty map is not passed on, so the builder keeps its own default when no version is
		// set.
		if (!versions.isEmpty()) {
			aBuilder.dictionaryVersions(versions);
		}
	}

	/**
	 * The non-blank dictionary versions as a dictionary-type -&gt; version map (blank values
	 * dropped). Empty when no version is set.
	 */
	private static Map<String, String> resolveDictionaryVersions(
			@Nullable Map<Property, String> aProperties) {
		Map<String, String> out = new LinkedHashMap<>();
		// Output keys follow the iteration order of DICTIONARY_VERSIONS, and values are trimmed.
		for (Map.Entry<String, Property> entry : CoreCheckProperties.DICTIONARY_VERSIONS.entrySet()) {
			String value = CoreCheckProperties.get(aProperties, entry.getValue());
			if (value != null && !value.isBlank()) {
				out.put(entry.getKey(), value.trim());
			}
		}
		return out;
	}

	private static List<String> listOf(@Nullable Map<Property, String> aProperties, Property aProperty) {
		return CoreCheckProperties.parseList(CoreCheckProperties.get(aProperties, aProperty));
	}

	private static void blankToNull(@Nullable Map<Property, String> aProperties, Property aProperty,
			Consumer<String> aSetter) {
		String value = CoreCheckProperties.get(aProperties, aProperty);
		if (value != null && !value.isBlank()) {
			aSetter.accept(value.trim());
		}
	}

	/**
	 * Converts a raw value to a local path string: a value naming a local file becomes its
	 * path, anything else passes through trimmed; {@code null}/blank -&gt; {@code null}.
	 */
	static @Nullable String localPathString(@Nullable String aValue) {
		if (aValue == null || aValue.isBlank()) {
			return null;
		}
		String trimmed = aValue.trim();
		// Only values that resolve to a local file are rewritten to a path string. URIs and other
		// values pass through trimmed.
		Path local = DefineCheckRunner.toLocalPathOrNull(trimmed);
		// A value that is not a local file passes through trimmed.
		return local != null ? local.toString() : trimmed;
	}

	/** Applies {@link #localPathString} to each entry (entries are local paths; non-file URIs pass through). */
	static List<String> localPathStrings(List<String> aValues) {
		List<String> out = new ArrayList<>(aValues.size());
		for (String value : aValues) {
			String converted = localPathString(value);
			// localPathString yields null only for blank input. Blank entries therefore stay in
			// the list unchanged rather than being dropped.
			out.add(converted != null ? converted : value);
		}
		// The result is an immutable copy, so callers cannot modify it.
		return List.copyOf(out);
	}

	/**
	 * Like {@link #blankToNull}, but passes the value through {@link #localPathString}
	 * before handing it to the setter.
	 */
	static void blankToLocalPath(@Nullable Map<Property, String> aProperties, Property aProperty,
			Consumer<String> aSetter) {
		String value = CoreCheckProperties.get(aProperties, aProperty);
		if (value != null && !value.isBlank()) {
			String converted = localPathString(value);
			// Non-blank input never converts to null, so this guard only mirrors localPathString's
			// contract.
			if (converted != null) {
				aSetter.accept(converted);
			}
		}
	}

	/**
	 * Adapts an {@link ILoadingProgressListener} to the corej {@link ProgressListener}:
	 * dataset-level callbacks become progress events, and a non-zero return from the
	 * listener sets the cancellation flag.
	 */
	static ProgressListener toProgressListener(ILoadingProgressListener aProgressListener,
			AtomicBoolean aCancelled) {
		return new ProgressListener() {
			@Override
			public void onDatasetsDiscovered(int aTotal) {
				// Discovery is reported as a start event with 0 done out of aTotal. Each completed
				// dataset then reports its running count against the same total.
				fire(LoadingProgressEvent.EventType.LOADING_STARTED, 0, aTotal);
			}

			@Override
			public void onDatasetCompleted(int aProcessed, int aTotal, String aDomain, int aFindings) {
				fire(LoadingProgressEvent.EventType.ROW_LOADED, aProcessed, aTotal);
			}

			private void fire(LoadingProgressEvent.EventType aType, int aDone, int aTotal) {
				// Any non-zero return requests cancellation, not just a particular value. The flag
				// is never reset here, so a later zero return does not undo it.
				if (aProgressListener.progressUpdate(
						new LoadingProgressEvent(aType, aDone, aTotal, 0, -1)) != 0) {
					aCancelled.set(true);
				}
			}
		};
	}

	/**
	 * Resolves the {@link CoreCheckProperties#RULE_THREADS} property into the
	 * number of threads used for rule dispatch. Default (missing or blank) is
	 * {@code 1}. Capped at {@link Runtime#availableProcessors()}; a non-numeric or
	 * {@code < 1} value also falls back to {@code 1}.
	 */
	private static int resolveRuleThreads(Map<Property, String> aProperties) {
		String raw = CoreCheckProperties.get(aProperties, CoreCheckProperties.RULE_THREADS);
		if (raw == null || raw.isBlank()) {
			return 1;
		}
		int n;
		try {
			n = Integer.parseInt(raw.trim());
		} catch (NumberFormatException e) {
			return 1;
		}
		// Zero and negative values fall back to single-threaded dispatch.
		if (n < 1) {
			return 1;
		}
		// The request is capped at the machine's processors. For example, 16 requested on an
		// 8-processor runtime gives 8.
		int max = Runtime.getRuntime().availableProcessors();
		return Math.min(n, max);
	}

	/** Family-sorted rule ids for the Rules picker; empty when nothing is selected. */
	public static List<LabeledOption> resolveRuleOptionsForPicker(Map<Property, String> aCurrentValues)
			throws IOException {
		List<String> packages = CoreCheckProperties.rulePackages(aCurrentValues);
		List<String> extraFiles = localPathStrings(CoreCheckProperties
				.parseList(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.RULES_FILES)));
		if (packages.isEmpty() && extraFiles.isEmpty()) {
			// No rule source selected yet, so there is nothing to offer.
			return List.of();
		}
		String rulesDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.RULES_DIR));
		if (rulesDir == null || rulesDir.isBlank()) {
			rulesDir = StudyValidationService.effectiveRulesDir();
		}
		List<Rule> rules = loadRulesForPicker(rulesDir, packages, extraFiles);
		// Label each rule "[Family] id - description" but keep the bare id as the value;
		// options are ordered by family, then id.
		TreeMap<String, LabeledOption> byFamilyAndId = new TreeMap<>();
		// Ids already listed are skipped; the first occurrence wins.
		Set<String> seenIds = new LinkedHashSet<>();
		for (Rule r : rules) {
			String id = coreIdOf(r);
			// Packages are loaded before extra files, so when the same id appears in both, the
			// package's rule and description win. Rules with no id are left out of the picker.
			if (id != null && !id.isBlank() && seenIds.add(id)) {
				String family = ruleFamilyOf(id);
				String desc = r.getDescription();
				String label = "[" + family + "] " + id + (desc == null || desc.isBlank() ? "" : " - " + desc);
				// The key "family id" makes the TreeMap sort by family first, then by id, both as
				// plain strings. For example, "CORE CORE-000010" comes before "CORE CORE-000009"
				// is false, but "CORE CORE-10" precedes "CORE CORE-9".
				byFamilyAndId.put(family + ' ' + id, new LabeledOption(id, label));
			}
		}
		return List.copyOf(byFamilyAndId.values());
	}

	/**
	 * Package options for the Rule Packages picker: each manifest entry's short name with
	 * its family/standard/version/rule-count as the label, in manifest order. Empty when no
	 * manifest is available.
	 */
	public static List<LabeledOption> resolvePackageOptionsForPicker(Map<Property, String> aCurrentValues) {
		String rulesDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.RULES_DIR));
		if (rulesDir == null || rulesDir.isBlank()) {
			rulesDir = StudyValidationService.effectiveRulesDir();
		}
		RulePackageManifest manifest = CoreCheckProperties.loadManifest(rulesDir);
		if (manifest == null) {
			return List.of();
		}
		List<LabeledOption> out = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>();
		for (RulePackageManifest.Entry e : manifest.packages()) {
			String shortName = CoreCheckProperties.shortNameOf(e);
			// Entries without a short name are skipped, and duplicate short names keep only the
			// first manifest entry.
			if (shortName == null || !seen.add(shortName)) {
				continue;
			}
			StringBuilder label = new StringBuilder();
			label.append(e.family() != null ? e.family() : shortName);
			if (e.standard() != null && !e.standard().isBlank()) {
				label.append(" \u00b7 ").append(e.standard());
				if (e.version() != null && !e.version().isBlank()) {
					label.append(' ').append(e.version());
				}
			}
			// The rule count is shown only when positive, so a missing or zero count adds nothing
			// to the label.
			if (e.ruleCount() > 0) {
				label.append(" \u2014 ").append(e.ruleCount()).append(" rules");
			}
			out.add(new LabeledOption(shortName, label.toString()));
		}
		return List.copyOf(out);
	}

	/**
	 * Options for the Metadata Products picker: the catalogue keys for the configured pickle
	 * and API cache directories, with keys implied by the selected rule packages labelled
	 * as such.
	 */
	public static List<LabeledOption> resolveMetadataProductOptionsForPicker(Map<Property, String> aCurrentValues)
			throws IOException {
		String pickleDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.PICKLE_CACHE_DIR));
		String apiCacheDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.LIBRARY_CACHE_DIR));
		MetadataProductCatalogue catalogue = MetadataProductCatalogue.configured(pickleDir, apiCacheDir);
		// A configured pickle dir that yields nothing is reported rather than shown as an
		// empty list.
		if (catalogue.keys().isEmpty() && catalogue.sources().isEmpty() && pickleDir != null) {
			throw new IOException("No metadata products could be resolved from the configured "
					+ CoreCheckProperties.PICKLE_CACHE_DIR.name() + ": " + pickleDir
					+ ". The directory does not exist, or its standards_details.pkl could not be read; it must be"
					+ " the Python engine's pickle cache (resources/cache).");
		}
		Map<String, String> implied = impliedProductNotes(aCurrentValues);
		List<LabeledOption> out = new ArrayList<>(catalogue.keys().size());
		for (String key : catalogue.keys()) {
			String note = implied.get(key);
			out.add(note == null ? LabeledOption.of(key)
					: LabeledOption.of(key, key + " \u2014 implied (" + note + ")"));
		}
		return List.copyOf(out);
	}

	/**
	 * Notes for product keys implied by the selected rule packages: each
	 * {@code standards/<id>} of a selected package's standards maps to
	 * "{@code <role> of <package>}".
	 */
	private static Map<String, String> impliedProductNotes(Map<Property, String> aCurrentValues) {
		List<String> packages = CoreCheckProperties.rulePackages(aCurrentValues);
		if (packages.isEmpty()) {
			return Map.of();
		}
		String rulesDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.RULES_DIR));
		if (rulesDir == null || rulesDir.isBlank()) {
			rulesDir = StudyValidationService.effectiveRulesDir();
		}
		RulePackageManifest manifest = CoreCheckProperties.loadManifest(rulesDir);
		if (manifest == null) {
			return Map.of();
		}
		Map<String, String> out = new LinkedHashMap<>();
		for (RulePackageManifest.Entry e : manifest.packages()) {
			String shortName = CoreCheckProperties.shortNameOf(e);
			// Only packages that are both in the manifest and selected contribute notes.
			if (shortName == null || !packages.contains(shortName)) {
				continue;
			}
			for (StandardRef ref : e.standards()) {
				if (!ref.id().isEmpty()) {
					// putIfAbsent keeps the note from the first matching package in manifest
					// order. Standards with an empty id are skipped.
					out.putIfAbsent("standards/" + ref.id(), ref.role().wireName() + " of " + shortName);
				}
			}
		}
		return out;
	}

	private static List<Rule> loadRulesForPicker(String aRulesDir, List<String> aPackages, List<String> aExtraFiles)
			throws IOException {
		List<Rule> out = new ArrayList<>();
		Path dir = Path.of(aRulesDir);
		for (String shortName : aPackages) {
			Path file = dir.resolve("rules-" + shortName + ".json");
			// A selected package whose rules file is absent from the directory is skipped
			// silently. The picker then just lists fewer rules.
			if (Files.isRegularFile(file)) {
				out.addAll(rulesOf(RulePackageLoader.load(file)));
			}
		}
		for (String extra : aExtraFiles) {
			Path file = Path.of(extra);
			// Extra files that do not exist as regular files are skipped in the same way.
			if (Files.isRegularFile(file)) {
				out.addAll(rulesOf(RulePackageLoader.load(file)));
			}
		}
		return out;
	}

	private static Collection<Rule> rulesOf(RulePackage aPackage) {
		Map<String, Rule> rules = aPackage.getRules();
		// A package with no rules map contributes nothing instead of failing.
		return rules == null ? List.of() : rules.values();
	}

	/**
	 * Resolves the {@link CoreCheckProperties#MAX_ERRORS_PER_RULE} property. A blank,
	 * missing, or non-numeric value yields {@code null}.
	 */
	static @Nullable Integer resolveMaxErrorsPerRule(Map<Property, String> aProperties) {
		String raw = CoreCheckProperties.get(aProperties, CoreCheckProperties.MAX_ERRORS_PER_RULE);
		if (raw == null || raw.isBlank()) {
			return null;
		}
		try {
			// Any integer is accepted here, including zero and negatives. How they are treated is
			// up to the builder.
			return Integer.valueOf(raw.trim());
		} catch (NumberFormatException e) {
			// A bad value is logged and dropped instead of failing the run.
			LOGGER.log(System.Logger.Level.WARNING, "Ignoring unparseable Max Findings per Rule value: \"{0}\".", raw);
			return null;
		}
	}

	/**
	 * Replaces the {@code <recent>} sentinel in the controlled-terminology package list
	 * with concrete package ids. A list without the sentinel passes through untouched;
	 * a sentinel that cannot be resolved contributes no ids and logs a warning.
	 *
	 * @param aRulesDir rule-packages directory, or {@code null} for the effective default
	 */
	static List<String> expandRecentSentinel(List<String> aCtPackages, List<String> aRulePackages,
			@Nullable String aRulesDir) {
		// Without the sentinel the caller's list is returned as the same instance, not copied.
		if (!aCtPackages.contains(CoreCheckProperties.CT_PACKAGE_RECENT)) {
			return aCtPackages;
		}
		// Resolution happens at most once per call, even if the sentinel appears several times.
		List<String> resolved = resolveRecentCtPackages(aRulePackages, aRulesDir);
		// The LinkedHashSet keeps the first-seen order and drops duplicates. A resolved id that
		// was also listed explicitly appears once, and a repeated sentinel adds its ids only once.
		LinkedHashSet<String> out = new LinkedHashSet<>();
		for (String token : aCtPackages) {
			if (CoreCheckProperties.CT_PACKAGE_RECENT.equals(token)) {
				out.addAll(resolved);
			} else {
				out.add(token);
			}
		}
		return List.copyOf(out);
	}

	/**
	 * Per distinct CT root implied by the selected packages' standards, the
	 * lexicographically greatest package id of the form {@code <root>-...}. A root with
	 * no match, or no available API client, yields no id and logs a warning.
	 */
	private static List<String> resolveRecentCtPackages(List<String> aRulePackages, @Nullable String aRulesDir) {
		Set<String> roots = ctRootsForPackages(aRulePackages, aRulesDir);
		if (roots.isEmpty()) {
			LOGGER.log(System.Logger.Level.WARNING,
					"<recent> CT package cannot be resolved: the selected rule packages {0} declare no standard with a known CT root.",
					aRulePackages);
			return List.of();
		}
		// Without a configured API client the sentinel resolves to nothing. The run still proceeds
		// with the remaining explicit CT packages.
		CoreLibraryAccess access = CoreLibraryAccess.openIfConfigured().orElse(null);
		if (access == null) {
			LOGGER.log(System.Logger.Level.WARNING,
					"<recent> CT package cannot be resolved: no CDISC Library API client (missing or empty API key).");
			return List.of();
		}
		List<String> ids = access.listCtPackageIds();
		List<String> out = new ArrayList<>();
		for (String root : roots) {
			// The trailing dash keeps a root from matching ids that merely begin with the same
			// letters. For example, root "ab" matches "ab-1" but not "abc-1".
			String prefix = root + '-';
			String best = null;
			for (String id : ids) {
				// Selection is a plain String.compareTo, so "newest" means lexicographically
				// greatest. For example, "root-2024-03-29" beats "root-2023-12-15", but "root-9"
				// would also beat "root-10".
				if (id != null && id.startsWith(prefix) && (best == null || id.compareTo(best) > 0)) {
					best = id;
				}
			}
			if (best != null) {
				out.add(best);
			} else {
				LOGGER.log(System.Logger.Level.WARNING,
						"<recent> CT package: no package matches prefix ''{0}''.", prefix);
			}
		}
		return List.copyOf(out);
	}

	/** The CT roots implied by the selected packages' standards, read from the rules-dir manifest. */
	static Set<String> ctRootsForPackages(List<String> aRulePackages, @Nullable String aRulesDir) {
		String rulesDir = aRulesDir != null && !aRulesDir.isBlank() ? aRulesDir
				: StudyValidationService.effectiveRulesDir();
		RulePackageManifest manifest = CoreCheckProperties.loadManifest(rulesDir);
		// Without a manifest no roots are known, and the sentinel then resolves to nothing.
		if (manifest == null) {
			return Set.of();
		}
		LinkedHashSet<String> roots = new LinkedHashSet<>();
		for (String shortName : aRulePackages) {
			for (RulePackageManifest.Entry e : manifest.packages()) {
				// The outer loop follows the selected order, so roots come out in the order of the
				// packages that imply them. Each root is listed once.
				if (shortName.equals(CoreCheckProperties.shortNameOf(e))) {
					String root = CoreCheckProperties.ctRootFor(e.standard());
					if (root != null) {
						roots.add(root);
					}
				}
			}
		}
		return roots;
	}

	/** The rule id from a rule's nested {@code core.id}, falling back to the top-level {@code id}. */
	static @Nullable String coreIdOf(Rule aRule) {
		RuleCore core = aRule.getCore();
		// The nested core id takes precedence. The top-level id is used only when there is no core
		// or its id is null.
		return core != null && core.getId() != null ? core.getId() : aRule.getId();
	}
}
