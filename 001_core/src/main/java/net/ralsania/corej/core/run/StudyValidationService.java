/*
 * Runs one validation: validate resolves the rules directory, loads the rules, reads the manifest
 * entries of the chosen packages, and gathers the datasets of the data library and then the
 * reference libraries. It then opens the Define-XML and the dictionaries and builds a single
 * metadata provider. Only the data library's datasets are validated, in order. For each one, a
 * fresh EvaluationContext and RuleRunner are built, the rules are filtered by Scope, and each rule
 * is expanded into one or more jobs. The jobs are submitted together and then joined in order. The
 * cancellation flag is polled before each dataset and inside each job, and the thread pool is shut
 * down however the loop ends.
 */
package net.ralsania.corej.core.run;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;
import net.ralsania.corej.core.RulePackageLoader;
import net.ralsania.corej.core.RulePackageManifest;
import net.ralsania.corej.core.exec.CombinedMetadataProvider;
import net.ralsania.corej.core.exec.DatasetIdentity;
import net.ralsania.corej.core.exec.DatasetResolver;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.JoinCache;
import net.ralsania.corej.core.exec.LibraryMetadataProvider;
import net.ralsania.corej.core.exec.MetadataProvider;
import net.ralsania.corej.core.exec.RuleRunner;
import net.ralsania.corej.core.gen.DefineXMLFileProvider;
import net.ralsania.corej.core.gen.DefineXMLProvider;
import net.ralsania.corej.core.gen.GeneratedRuleInfo;
import net.ralsania.corej.core.gen.WildcardExpander;
import net.ralsania.corej.core.metadata.dictionary.InstalledDictionaries;
import net.ralsania.corej.core.metadata.pickle.LocalPickleSource;
import net.ralsania.corej.core.metadata.pickle.PickleCacheSeeder;
import net.ralsania.corej.core.metadata.pickle.SeedOptions;
import net.ralsania.corej.core.metadata.pickle.SeedReport;
import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.ZipMetadataStore;
import net.ralsania.corej.core.model.DomainScope;
import net.ralsania.corej.core.model.ExpansionSource;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.jspecify.annotations.Nullable;

/**
 * A CORE run: loads the selected rule packages and the extra rule files, opens the data library and the reference
 * libraries, builds the metadata (the store's products and CT packages, the Define-XML, the dictionaries), then
 * validates the datasets one after another, the rules of each on the run's threads, into one report.
 */
public final class StudyValidationService {

    private static final System.Logger LOGGER = System.getLogger(StudyValidationService.class.getName());

    /** The rules directory, as environment variable and as system property. */
    public static final String ENV_RULES_DIR = "COREJ_RULES_DIR";
    public static final String SP_RULES_DIR = "corej.rules.dir";

    /** The engine's cap of findings per rule and dataset, as system property and environment variable. */
    public static final String SP_MAX_ERRORS_PER_RULE = "corej.maxErrorsPerRule";
    public static final String ENV_MAX_ERRORS_PER_RULE = "MAX_ERRORS_PER_RULE";
    /**
     * The fallback cap, used when neither the setting, the system property nor the environment
     * variable gives one, or when the value read is not a whole number.
     */
    static final int DEFAULT_MAX_ERRORS_PER_RULE = 1000;

    /** The datasets of the study as the rules see them: the data library's, then the reference libraries'. */
    private record Study(Map<String, Supplier<IDataTable>> datasets) implements DatasetResolver {

        /**
         * Matches names in any letter case and returns the first match in the map's order. Each
         * call goes through the supplier, and a name that no library holds gives null.
         */
        @Override
        public @Nullable IDataTable resolve(String aName) {
            for (Map.Entry<String, Supplier<IDataTable>> e : datasets.entrySet()) {
                if (e.getKey().equalsIgnoreCase(aName)) {
                    return e.getValue().get();
                }
            }
            return null;
        }

        @Override
        public List<String> datasetNames() {
            // The names come out in the map's order: the data library's names first, then each
            // reference library's names that were not already present.
            return List.copyOf(datasets.keySet());
        }
    }

    /**
     * The rules directory: the environment variable {@value #ENV_RULES_DIR}, else the system property
     * {@value #SP_RULES_DIR}, else {@code ~/.corej/rules}.
     */
    public static String effectiveRulesDir() {
        // The environment variable is tried before the system property, and a null or blank value
        // falls through to the next source.
        for (String candidate : new String[] {System.getenv(ENV_RULES_DIR), System.getProperty(SP_RULES_DIR)}) {
            if (candidate != null && !candidate.isBlank()) {
                return candidate.strip();
            }
        }
        return Path.of(System.getProperty("user.home"), ".corej", "rules").toString();
    }

    /**
     * Runs the check.
     *
     * @throws IOException        when a rule file, a library, a dataset or the dictionary store cannot be read
     * @throws CancelledException when the run's cancellation flag is raised
     */
    public StudyValidationResult validate(StudyValidationParams aParams) throws IOException {
        // An explicit Rules Directory in the parameters overrides both the environment variable
        // and the system property.
        String rulesDir = aParams.getRulesDir() != null ? aParams.getRulesDir() : effectiveRulesDir();
        Map<String, Rule> rules = loadRules(rulesDir, aParams);
        // These entries supply the standard and its version for every dataset and, unless Metadata
        // Products are given, the product keys; the list is empty when the manifest cannot be
        // read.
        List<RulePackageManifest.Entry> packages = selectedPackages(rulesDir, aParams.getRulesPackages());
        Map<String, Supplier<IDataTable>> own = datasets(aParams, aParams.getDataLibrary());
        // The data library goes in first and the reference libraries use putIfAbsent, so if both
        // hold "DM" under the same key, the rules see the data library's DM.
        Map<String, Supplier<IDataTable>> visible = new LinkedHashMap<>(own);
        for (String reference : aParams.getReferenceData()) {
            datasets(aParams, reference).forEach(visible::putIfAbsent);
        }
        Study study = new Study(visible);

        String defineXml = aParams.getDefineXmlPath();
        DefineXMLFileProvider.Opened define = DefineXMLFileProvider.open(defineXml == null ? null : Path.of(defineXml));
        String dictionaries = aParams.getDictionariesDir();
        InstalledDictionaries installed = InstalledDictionaries.open(dictionaries == null ? null : Path.of(dictionaries),
                aParams.getDictionaryVersions());
        // With no manifest entry the standard is null, which gives MergeStandard.UNKNOWN and only
        // the sdtmct terminology root in CtSelection.
        String standard = packages.isEmpty() ? null : packages.getFirst().standard();
        MetadataProvider provider = new CombinedMetadataProvider(library(aParams, packages, standard, study),
                define.provider(), aParams.getDefineVersion());
        int cap = maxErrorsPerRule(aParams.getMaxErrorsPerRule());
        // One index cache is shared by every dataset of the run, while each dataset gets its own
        // JoinCache below.
        JoinCache.SharedIndexCache indexes = new JoinCache.SharedIndexCache();

        // Only the data library's datasets are candidates, kept in its own order; the Dataset
        // Filter matches names in any letter case.
        List<String> names = own.keySet().stream().filter(n -> aParams.getDatasetFilter().isEmpty()
                || aParams.getDatasetFilter().stream().anyMatch(n::equalsIgnoreCase)).toList();
        ProgressListener listener = aParams.getProgressListener();
        if (listener != null) {
            listener.onDatasetsDiscovered(names.size());
        }
        List<ValidationReportMember> members = new ArrayList<>();
        List<SkippedRuleEntry> skipped = new ArrayList<>();
        // With one thread or fewer, no pool is made and jobs run on the calling thread as they are
        // submitted, so they run in sequence and any failure is held in its future until joined.
        ExecutorService pool = aParams.getRuleThreads() > 1 ? Executors.newFixedThreadPool(aParams.getRuleThreads())
                : null;
        Executor executor = pool != null ? pool : Runnable::run;
        try {
            for (int i = 0; i < names.size(); i++) {
                // Polling here stops the run before the next dataset is loaded.
                checkCancelled(aParams);
                String name = names.get(i);
                // A supplier's UncheckedIOException becomes an IOException here, so a dataset that
                // cannot be read fails the run.
                IDataTable table = load(own.get(name));
                // The one prefix serves as domain prefix, wildcard prefix and domain name for
                // every rule of this dataset.
                String prefix = DatasetIdentity.domainPrefix(table);
                EvaluationContext ctx = EvaluationContext.builder().table(table).domainPrefix(prefix)
                        .variableWildcardPrefix(prefix).domainName(prefix).standard(standard)
                        .standardVersion(packages.isEmpty() ? null : packages.getFirst().version())
                        .datasetResolver(study).metadataProvider(provider).defineProvider(define.provider())
                        .dictionaries(installed).sharedIndexCache(indexes).build();
                // Each dataset gets its own runner, and the join cache is built for the merge
                // standard derived from the first package's standard.
                RuleRunner runner = new RuleRunner(ctx, define.presence(), aParams.getSeverityThreshold(), cap,
                        new JoinCache(mergeStandard(standard)));
                // Rules go in the order loadRules kept; a rule out of scope makes no job, and a
                // rule with an Expansion can make several jobs.
                List<Job> jobs = rules.keySet().stream().filter(id -> inScope(rules.get(id), name, prefix, provider))
                        .flatMap(id -> jobs(id, rules.get(id), ctx, name).stream()).toList();
                // Every job is submitted before any is joined, so with a pool the jobs of a
                // dataset run at once on the shared runner.
                List<CompletableFuture<RuleRunner.Result>> results = jobs.stream().map(job -> CompletableFuture
                        .supplyAsync(() -> {
                            // Polling inside each job lets a cancellation stop a dataset that has
                            // many rules, not only between datasets.
                            checkCancelled(aParams);
                            return runner.run(job.rule(), job.coreId());
                        }, executor)).toList();
                List<ValidationFinding> findings = new ArrayList<>();
                // Results are joined in submission order, so findings follow the job order
                // whatever order the jobs finish in. The first failing job ends the run.
                for (int r = 0; r < jobs.size(); r++) {
                    RuleRunner.Result result = join(results.get(r));
                    findings.addAll(result.findings());
                    if (result.skipReason() != null) {
                        GeneratedRuleInfo generated = jobs.get(r).generated();
                        // A skip by a generated rule names the generated rule first, for example a
                        // reason "no data" becomes "<generated id>: no data", while the entry
                        // keeps the parent's core id.
                        skipped.add(SkippedRuleEntry.builder().coreId(jobs.get(r).coreId()).dataset(name)
                                .reason(generated == null ? result.skipReason()
                                        : generated.ruleId() + ": " + result.skipReason()).build());
                    }
                }
                // The dataset name serves as both the member's domain and its file name.
                members.add(ValidationReportMember.builder().domain(name).fileName(name).findings(findings).build());
                if (listener != null) {
                    // i + 1 is the count processed so far, so the last call reports total of
                    // total.
                    listener.onDatasetCompleted(i + 1, names.size(), name, findings.size());
                }
            }
        } finally {
            if (pool != null) {
                // shutdownNow interrupts any jobs still running when a failure or cancellation
                // leaves the loop early.
                pool.shutdownNow();
            }
        }
        return new StudyValidationResult(ValidationReport.builder().members(members).skippedRules(skipped).build());
    }

    /** A rule to run on a dataset: a rule of the packages, or one that a rule's Expansion generates. */
    private record Job(String coreId, Rule rule, @Nullable GeneratedRuleInfo generated) {
    }

    /** The rule, or the rules its Expansion generates from the names its source holds for the dataset. */
    private static List<Job> jobs(String aId, Rule aRule, EvaluationContext aCtx, String aDataset) {
        // A rule with no Expansion, or with no source, runs once under its own core id.
        ExpansionSource source = aRule.getExpansion() == null ? null : aRule.getExpansion().getSource();
        if (source == null) {
            return List.of(new Job(aId, aRule, null));
        }
        DataTableMeta meta = aCtx.getTable().getMetaData();
        DefineXMLProvider define = aCtx.getDefineProvider();
        // The candidate names depend on the source: DATASET takes the table's columns in column
        // order, LIBRARY takes the standard's variables for the domain prefix or the dataset name,
        // and DEFINE takes the Define-XML's variables, or none without a Define-XML. Entries with
        // no "name" are dropped.
        List<String> names = switch (source) {
            case DATASET -> IntStream.range(0, meta.getColumnCount()).mapToObj(i -> meta.getColumn(i).getName())
                    .toList();
            // requireNonNull fails the run with a NullPointerException if the context has no
            // metadata provider.
            case LIBRARY -> Objects.requireNonNull(aCtx.getMetadataProvider())
                    .getDomainVariables(Objects.requireNonNullElse(aCtx.getDomainPrefix(), aDataset)).stream()
                    .map(v -> v.get("name")).filter(Objects::nonNull).toList();
            case DEFINE -> define == null ? List.of() : define.getVariables(aDataset).stream()
                    .map(v -> v.get("name")).filter(Objects::nonNull).toList();
        };
        // Each generated rule becomes its own job under the parent's core id, with its
        // GeneratedRuleInfo kept for skip messages.
        return WildcardExpander.expand(aRule, aId, names).entrySet().stream()
                .map(e -> new Job(aId, e.getValue(), e.getKey())).toList();
    }

    /** The rules of the selected packages, then of the extra files, by core id (a later file's rule wins). */
    private static Map<String, Rule> loadRules(String aRulesDir, StudyValidationParams aParams) throws IOException {
        List<Path> files = new ArrayList<>();
        // A short package name p resolves to rules-p.json in the rules directory, so "sdtmig"
        // gives rules-sdtmig.json; packages come before extra files, in the given order.
        aParams.getRulesPackages().forEach(p -> files.add(Path.of(aRulesDir).resolve("rules-" + p + ".json")));
        aParams.getRulesFiles().forEach(f -> files.add(Path.of(f)));
        Map<String, Rule> rules = new LinkedHashMap<>();
        for (Path file : files) {
            // One missing file fails the whole run before any dataset is opened.
            if (!Files.isRegularFile(file)) {
                throw new IOException("The rule package file " + file + " does not exist. Choose a package the Rules"
                        + " Directory's packages.json lists, or correct the Rules Directory or the Extra Rule Files.");
            }
            Map<String, Rule> loaded = RulePackageLoader.load(file).getRules();
            for (Rule rule : loaded == null ? List.<Rule>of() : loaded.values()) {
                // The key is the Core id when present, else the rule id; a rule with neither
                // throws a NullPointerException.
                String id = rule.getCore() != null && rule.getCore().getId() != null ? rule.getCore().getId()
                        : Objects.requireNonNull(rule.getId());
                // A later file's rule replaces an earlier one with the same id but keeps the
                // earlier one's place in the LinkedHashMap's order.
                rules.put(id, rule);
            }
        }
        List<String> include = aParams.getIncludeRules();
        // An empty include list keeps every rule, and the exclude list always applies. Both
        // compare ids exactly, letter case included.
        rules.keySet().removeIf(id -> !include.isEmpty() && !include.contains(id)
                || aParams.getExcludeRules().contains(id));
        // With a TIG use case set, a rule whose Scope names use cases runs only in one of them.
        String useCase = aParams.getUseCase();
        // A rule with no Scope, or whose Scope names no use cases, is kept. Otherwise the use case
        // is matched the way names() matches, so "fda_x" also matches "FDA X".
        rules.values().removeIf(r -> useCase != null && r.getScope() != null
                && !admits(r.getScope().getUseCases(), null, List.of(useCase)));
        return rules;
    }

    /** The manifest entries of the selected packages, in their order; none without a readable manifest. */
    private static List<RulePackageManifest.Entry> selectedPackages(String aRulesDir, List<String> aPackages) {
        try {
            List<RulePackageManifest.Entry> all = RulePackageManifest.load(Path.of(aRulesDir)).packages();
            // Entries follow the order of the requested packages and match on the exact file name;
            // a package the manifest does not list adds nothing.
            return aPackages.stream().flatMap(p -> all.stream().filter(e -> ("rules-" + p + ".json").equals(e.file())))
                    .toList();
        } catch (IOException e) {
            LOGGER.log(System.Logger.Level.WARNING, "The rules directory's " + RulePackageManifest.FILE_NAME
                    + " cannot be read (" + e.getMessage() + "); metadata products are not derived from it.");
            return List.of();
        }
    }

    /** The library's datasets as handed to the run, once the manager knows the library as open. */
    private static Map<String, Supplier<IDataTable>> datasets(StudyValidationParams aParams, String aLibrary)
            throws IOException {
        Map<String, Supplier<IDataTable>> datasets = aParams.getDatasets().get(aLibrary);
        // The library must be both open in the manager and present in the parameters' dataset map.
        if (aParams.getManager().findOpenLibrary(aLibrary).isEmpty() || datasets == null) {
            throw new IOException("The library " + aLibrary + " is not open: open it in the browser, then run the"
                    + " check again.");
        }
        return datasets;
    }

    private static IDataTable load(Supplier<IDataTable> aDataset) throws IOException {
        try {
            return aDataset.get();
        } catch (UncheckedIOException e) {
            throw readFailure(e);
        }
    }

    private static IOException readFailure(UncheckedIOException aFailure) {
        // UncheckedIOException always carries an IOException cause, so the new exception joins
        // both messages and keeps that cause.
        return new IOException(aFailure.getMessage() + ": " + aFailure.getCause().getMessage(), aFailure.getCause());
    }

    /**
     * The standard metadata: the products (the run's Metadata Products, else those the selected packages name) and
     * the CT packages of the metadata store seeded from the run's Pickle Cache, else of the store in the run's cache
     * directory, else in the configured or default one.
     */
    private static MetadataProvider library(StudyValidationParams aParams, List<RulePackageManifest.Entry> aPackages,
            @Nullable String aStandard, DatasetResolver aStudy) throws IOException {
        // Explicit Metadata Products replace the derived keys entirely, and the LinkedHashSet
        // drops repeats while keeping the first order.
        Set<String> keys = new LinkedHashSet<>(aParams.getMetadataProducts());
        if (keys.isEmpty()) {
            for (RulePackageManifest.Entry e : aPackages) {
                if (e.standard() != null && e.version() != null) {
                    // A package's own standard and version give one key, and each standard it
                    // references gives another, e.g. "standards/<id>".
                    keys.add("standards/" + RulePackageManifest.enc(e.standard()) + "/"
                            + RulePackageManifest.enc(e.version()));
                }
                e.standards().forEach(ref -> keys.add("standards/" + ref.id()));
            }
        }
        // The pickle cache is seeded into a temporary directory, which the finally block deletes
        // once the provider is loaded.
        Path pickles = aParams.getPickleCacheDir() != null ? seeded(Path.of(aParams.getPickleCacheDir())) : null;
        // The precedence is seeded directory, then the run's Cache Directory, then the configured
        // cache, then the default one.
        Path cacheDir = pickles != null ? pickles : aParams.getCacheDir() != null ? Path.of(aParams.getCacheDir())
                : Objects.requireNonNullElse(MetadataCacheLocator.configuredCache(), MetadataCacheLocator.defaultCache());
        // TS is looked up across the data and reference libraries in any letter case; it is null
        // when none holds it.
        IDataTable ts = aStudy.resolve("TS");
        Path file = ZipMetadataStore.fileIn(cacheDir);
        try {
            // Only a readable store gives CtSelection its published packages. The fallback below
            // passes an empty list, so there no TS pin is ever accepted and only the run's CT
            // packages count.
            if (Files.isRegularFile(file)) {
                try (MetadataStore store = MetadataStore.open(file)) {
                    return LibraryMetadataProvider.load(store, List.copyOf(keys), CtSelection.select(aStandard,
                            aParams.getControlledTerminologyPackages(), ts, store.publishedCtPackages()));
                } catch (IOException e) {
                    LOGGER.log(System.Logger.Level.WARNING, "The metadata store " + file + " cannot be read: "
                            + e.getMessage());
                }
            }
            return LibraryMetadataProvider.load(cacheDir, List.copyOf(keys),
                    CtSelection.select(aStandard, aParams.getControlledTerminologyPackages(), ts, List.of()));
        } finally {
            if (pickles != null) {
                try (Stream<Path> walk = Files.walk(pickles)) {
                    // The reverse order deletes children before their parents, and failed
                    // deletions are ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** A metadata store seeded from the Python engine's pickle cache into a temporary directory. */
    private static Path seeded(Path aPickleCache) throws IOException {
        // The store is seeded into a fresh directory from the pickle cache, against the CDISC
        // Library API URL the client reports.
        Path dir = Files.createTempDirectory("corej-pickle-cache");
        SeedReport report = new PickleCacheSeeder().seed(SeedOptions.builder(new LocalPickleSource(aPickleCache), dir,
                CdiscLibraryClient.getApiUrl()).build());
        LOGGER.log(System.Logger.Level.INFO, "Pickle Cache " + aPickleCache + ": " + report.summary());
        return dir;
    }

    private static MergeStandard mergeStandard(@Nullable String aStandard) {
        String standard = aStandard == null ? "" : aStandard.toLowerCase(Locale.ROOT);
        // The match is on prefix in any letter case, so "SDTMIG" gives SDTM and "sendig" gives
        // SEND; a null or other standard gives UNKNOWN.
        return standard.startsWith("send") ? MergeStandard.SEND : standard.startsWith("adam") ? MergeStandard.ADAM
                : standard.startsWith("sdtm") ? MergeStandard.SDTM : MergeStandard.UNKNOWN;
    }

    /**
     * Whether the rule's Scope takes in the dataset: its name (or, with {@code include_split_datasets}, the domain
     * of a split dataset) among the Domains, its class among the Classes, one of its subclasses among the
     * Subclasses. An Include list that is absent or names ALL takes in everything.
     */
    private static boolean inScope(Rule aRule, String aDataset, @Nullable String aDomain, MetadataProvider aProvider) {
        Rule.Scope scope = aRule.getScope();
        if (scope == null) {
            // A rule with no Scope applies to every dataset.
            return true;
        }
        DomainScope domains = scope.getDomains();
        // A dataset is split when its upper-cased name starts with the domain prefix and is not
        // the prefix itself, for example dataset "QSCG" with prefix "QS".
        boolean split = aDomain != null && aDataset.toUpperCase(Locale.ROOT).startsWith(aDomain)
                && !aDataset.equalsIgnoreCase(aDomain);
        // For a split dataset whose Domains set include_split_datasets, both names are tested, so
        // an Include of "QS" admits "QSCG", and an Exclude of "QS" removes it too.
        if (domains != null && !admits(domains.getInclude(), domains.getExclude(),
                split && Boolean.TRUE.equals(domains.getIncludeSplitDatasets()) ? List.of(aDataset, aDomain)
                        : List.of(aDataset))) {
            return false;
        }
        if (scope.getClasses() != null) {
            String declared = aProvider.getDeclaredDatasetClass(aDataset);
            // A class the metadata declares for the dataset is preferred; otherwise the class is
            // derived from the domain prefix, or from the dataset name when there is no prefix.
            String cls = declared != null ? declared : aProvider.getDatasetClass(aDataset, aDomain != null ? aDomain
                    : aDataset);
            // With no class known, the values are empty, so the dataset passes only when the
            // Classes Include is absent, empty or ALL.
            if (!admits(scope.getClasses().getInclude(), scope.getClasses().getExclude(),
                    cls == null ? List.of() : List.of(cls))) {
                return false;
            }
        }
        return scope.getSubclasses() == null || admits(scope.getSubclasses().getInclude(),
                scope.getSubclasses().getExclude(), aProvider.getDeclaredSubClasses(aDataset));
    }

    private static boolean admits(@Nullable List<String> aInclude, @Nullable List<String> aExclude,
            List<String> aValues) {
        // An absent or empty Include takes in everything, as does an entry "ALL". An Exclude match
        // overrides the Include.
        boolean included = aInclude == null || aInclude.isEmpty()
                || aInclude.stream().anyMatch(i -> "ALL".equalsIgnoreCase(i.strip()) || names(i, aValues));
        return included && (aExclude == null || aExclude.stream().noneMatch(x -> names(x, aValues)));
    }

    /** Whether a scope entry names one of the values: any letter case, {@code _} as a space, {@code --} any two. */
    private static boolean names(String aEntry, List<String> aValues) {
        // The normalised entry is quoted, and each "--" closes the quote, matches any two
        // characters and reopens it, so "--DTC" matches "AEDTC" but not "DTC". The whole value
        // must match.
        Pattern entry = Pattern.compile(Pattern.quote(normal(aEntry)).replace("--", "\\E..\\Q"));
        return aValues.stream().anyMatch(v -> entry.matcher(normal(v)).matches());
    }

    private static String normal(String aName) {
        // Underscore becomes a space and letter case is ignored, so "Findings_About" and "FINDINGS
        // ABOUT" compare equal.
        return aName.strip().replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    /** The run's cap: the setting, else the system property, else the environment variable, else 1000. */
    private static int maxErrorsPerRule(@Nullable Integer aSetting) {
        if (aSetting != null) {
            // An explicit setting is returned as given, zero or negative included.
            return aSetting;
        }
        String raw = System.getProperty(SP_MAX_ERRORS_PER_RULE);
        // A blank system property falls through to the environment variable.
        if (raw == null || raw.isBlank()) {
            raw = System.getenv(ENV_MAX_ERRORS_PER_RULE);
        }
        try {
            // Surrounding spaces are stripped, so " 250 " gives 250; with neither source set, the
            // default applies.
            return raw == null || raw.isBlank() ? DEFAULT_MAX_ERRORS_PER_RULE : Integer.parseInt(raw.strip());
        } catch (NumberFormatException e) {
            // A value such as "1e3" is not a whole number, so it is logged and the cap becomes
            // 1000.
            LOGGER.log(System.Logger.Level.WARNING, "Ignoring the cap of findings per rule \"" + raw + "\": not a whole"
                    + " number; correct " + SP_MAX_ERRORS_PER_RULE + " or " + ENV_MAX_ERRORS_PER_RULE + ".");
            return DEFAULT_MAX_ERRORS_PER_RULE;
        }
    }

    private static void checkCancelled(StudyValidationParams aParams) {
        if (aParams.getCancellation() != null && aParams.getCancellation().getAsBoolean()) {
            // The exception is unchecked, so it passes out of job suppliers and out of validate
            // without a throws clause.
            throw new CancelledException("The CORE check was cancelled.");
        }
    }

    /** The rule's result; a dataset a rule reads that cannot be loaded fails the run. */
    private static RuleRunner.Result join(CompletableFuture<RuleRunner.Result> aResult) throws IOException {
        try {
            // An UncheckedIOException cause becomes an IOException and any other runtime cause,
            // cancellation included, is rethrown unwrapped. A checked or Error cause leaves the
            // CompletionException itself.
            return aResult.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof UncheckedIOException cause) {
                throw readFailure(cause);
            }
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw e;
        }
    }
}
