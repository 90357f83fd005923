package net.ralsania.corej.core.exec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.ralsania.corej.core.metadata.CdiscDomainResolver;
import net.ralsania.corej.core.metadata.MetadataKeys;
import net.ralsania.corej.core.metadata.SdtmObservationClasses;
import net.ralsania.corej.core.metadata.UsageRestrictions;
import net.ralsania.corej.core.metadata.store.BaseIgView;
import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.StoredClass;
import net.ralsania.corej.core.metadata.store.StoredCodelist;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;
import net.ralsania.corej.core.metadata.store.StoredDataset;
import net.ralsania.corej.core.metadata.store.StoredProduct;
import net.ralsania.corej.core.metadata.store.StoredTerm;
import net.ralsania.corej.core.metadata.store.StoredVariable;
import net.ralsania.corej.core.metadata.store.ZipMetadataStore;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Standard metadata from the metadata store: the products chosen by key ({@code standards/<standard>/<version>},
 * highest precedence first), each with the model its implementation guide names, and the codelists of the chosen CT
 * packages. Everything is read when the provider is loaded; the store is not kept open.
 * <p>
 * Variable rows carry the lower-case keys {@code name, label, role, core, data_type, ordinal, codelist} (those the
 * store gives); model rows keep the {@code --} of their names. Dataset and variable metadata maps add the
 * {@link MetadataKeys}.
 */
public final class LibraryMetadataProvider implements MetadataProvider {

    private static final System.Logger LOGGER = System.getLogger(LibraryMetadataProvider.class.getName());

    private static final String STANDARDS = "standards/";
    private static final String GENERAL_OBSERVATIONS = "GENERALOBSERVATIONS";

    /** A dataset with the class it is listed under (null for a product-level dataset). */
    private record Listed(StoredProduct product, @Nullable StoredClass owner, StoredDataset dataset) {
    }

    private final List<StoredProduct> products;
    /** Datasets by upper-case name, the first product listing one winning. */
    private final Map<String, Listed> datasets = new LinkedHashMap<>();
    /** Datasets of the model products by upper-case name (the Special-Purpose and other class-less domains). */
    private final Map<String, Listed> modelDatasets = new LinkedHashMap<>();
    private final List<StoredCtPackage> ctPackages;
    private final List<String> publishedCtPackages;
    private final Map<String, List<Map<String, String>>> modelVariables = new ConcurrentHashMap<>();

    private LibraryMetadataProvider(List<StoredProduct> aProducts, List<StoredCtPackage> aCtPackages,
            List<String> aPublishedCtPackages) {
        // The lists are copied, so a caller's later changes never reach the provider. List.copyOf
        // throws NullPointerException on a null element.
        products = List.copyOf(aProducts);
        ctPackages = List.copyOf(aCtPackages);
        publishedCtPackages = List.copyOf(aPublishedCtPackages);
        // Products are walked in precedence order, and index keeps the first entry for a name. For
        // each name the highest-precedence product wins, and within one product a class's dataset
        // wins over a product-level one.
        for (StoredProduct product : products) {
            boolean model = isModel(product);
            for (StoredClass owner : product.classes()) {
                for (StoredDataset dataset : owner.datasets()) {
                    // Datasets of model products never enter the guide map, so they do not count
                    // as known domains in isDomainCustom.
                    index(model ? modelDatasets : datasets, new Listed(product, owner, dataset));
                }
            }
            for (StoredDataset dataset : product.datasets()) {
                index(model ? modelDatasets : datasets, new Listed(product, null, dataset));
            }
        }
    }

    private static void index(Map<String, Listed> aIndex, Listed aListed) {
        // A dataset without a name is not indexed.
        if (aListed.dataset().name() != null) {
            aIndex.putIfAbsent(upper(aListed.dataset().name()), aListed);
        }
    }

    /**
     * Loads from the metadata store of a metadata cache directory. A cache without a readable store gives a provider
     * whose library is unavailable, so the rules that need it are skipped.
     */
    public static LibraryMetadataProvider load(Path aCacheDir, List<String> aProductKeys, List<String> aCtPackageIds) {
        Path file = ZipMetadataStore.fileIn(aCacheDir);
        if (Files.isRegularFile(file)) {
            // The store is closed before the provider is returned. Only an IOException falls back
            // to the empty provider; other exceptions propagate.
            try (MetadataStore store = MetadataStore.open(file)) {
                return load(store, aProductKeys, aCtPackageIds);
            } catch (IOException e) {
                LOGGER.log(System.Logger.Level.WARNING, "The metadata store " + file + " cannot be read: "
                        + e.getMessage());
            }
        } else {
            LOGGER.log(System.Logger.Level.WARNING, "No metadata store in " + aCacheDir
                    + ": standard metadata is unavailable. Seed the metadata cache, or set the cache directory that "
                    + "holds " + ZipMetadataStore.FILE_NAME + ".");
        }
        // With no products and no packages, both isLibraryUnavailable and isTerminologyUnavailable
        // answer true.
        return new LibraryMetadataProvider(List.of(), List.of(), List.of());
    }

    /** Reads the chosen products (through {@link BaseIgView}) and CT packages from an open store. */
    public static LibraryMetadataProvider load(MetadataStore aStore, List<String> aProductKeys,
            List<String> aCtPackageIds) {
        List<String> keys = new ArrayList<>(aProductKeys);
        List<StoredProduct> products = new ArrayList<>();
        // The list grows while it is walked: a guide's model joins after the chosen products.
        for (int i = 0; i < keys.size(); i++) {
            Optional<StoredProduct> product = BaseIgView.productOf(aStore, keys.get(i));
            if (product.isEmpty()) {
                LOGGER.log(System.Logger.Level.WARNING, "The metadata store has no usable product " + keys.get(i)
                        + " (" + aStore.presence(keys.get(i)) + "); seed the metadata cache with it.");
                continue;
            }
            products.add(product.get());
            String model = modelKeyOf(product.get());
            // Each key joins the list at most once, so the walk ends even when models name each
            // other. A product that cannot be found adds no model.
            if (model != null && !keys.contains(model)) {
                keys.add(model);
            }
        }
        List<StoredCtPackage> packages = new ArrayList<>();
        for (String id : aCtPackageIds) {
            // A missing package is logged and skipped; the other packages still load.
            aStore.ctPackage(id).ifPresentOrElse(packages::add, () -> LOGGER.log(System.Logger.Level.WARNING,
                    "The metadata store has no CT package " + id + "; its codelists are not available."));
        }
        return new LibraryMetadataProvider(products, packages, aStore.publishedCtPackages());
    }

    /** {@code /mdr/sdtm/2-0} names the model stored as {@code standards/sdtm/2-0}. */
    private static @Nullable String modelKeyOf(StoredProduct aProduct) {
        String href = aProduct.modelHref();
        if (href == null || href.isBlank()) {
            return null;
        }
        // For example, " /mdr/SDTM/2.0" becomes "sdtm/2.0" here and "standards/sdtm/2-0" below.
        // Every dot becomes a dash.
        String path = href.strip().replaceFirst("^/?mdr/", "");
        return STANDARDS + path.toLowerCase(Locale.ROOT).replace('.', '-');
    }

    /** A model describes its classes by class variables; a guide lists datasets only. */
    private static boolean isModel(StoredProduct aProduct) {
        // One class with class variables is enough to make the whole product a model.
        return aProduct.classes().stream().anyMatch(c -> !c.classVariables().isEmpty());
    }

    @Override
    public boolean isLibraryUnavailable() {
        return products.isEmpty();
    }

    @Override
    public boolean isTerminologyUnavailable() {
        return ctPackages.isEmpty();
    }

    @Override
    public @Nullable String getStandard() {
        // The second segment of the highest-precedence key. "standards/sdtmig/3-4" gives "sdtmig",
        // and a key with fewer segments gives "".
        return products.isEmpty() ? null : keySegment(products.getFirst(), 1);
    }

    private static String keySegment(StoredProduct aProduct, int aSegment) {
        String[] parts = aProduct.key().split("/");
        return parts.length > aSegment ? parts[aSegment] : "";
    }

    @Override
    public List<String> getRequiredVariables(String aDomain) {
        // The core is compared stripped and without regard to case, so " req" counts.
        return names(aDomain, v -> "REQ".equalsIgnoreCase(strip(v.core())));
    }

    @Override
    public List<String> getExpectedVariables(String aDomain) {
        return names(aDomain, v -> "EXP".equalsIgnoreCase(strip(v.core())));
    }

    @Override
    public List<String> getColumnOrder(String aDomain) {
        return names(aDomain, v -> true);
    }

    private List<String> names(String aDomain, Predicate<StoredVariable> aFilter) {
        // Only guide datasets are searched, so a domain defined by the model alone gives an empty
        // list.
        Listed listed = datasets.get(upper(aDomain));
        return listed == null ? List.of() : listed.dataset().variables().stream()
                .filter(v -> v.name() != null && aFilter.test(v)).map(StoredVariable::name).toList();
    }

    /** Not a dataset of the chosen guides; with no guide loaded nothing is known to be custom. */
    @Override
    public boolean isDomainCustom(String aDomain) {
        return !datasets.isEmpty() && !datasets.containsKey(upper(aDomain));
    }

    @Override
    public List<Map<String, String>> getDomainVariables(String aDomain) {
        Listed listed = datasets.get(upper(aDomain));
        return listed == null ? List.of() : listed.dataset().variables().stream().map(LibraryMetadataProvider::row)
                .toList();
    }

    @Override
    public Map<String, String> getVariableMetadata(String aDomain, String aVariable) {
        // Guide rows are searched first. Model rows follow, with "--" read as the domain, so
        // "--SEQ" in domain "AE" matches "AESEQ".
        Map<String, String> found = find(getDomainVariables(aDomain), aVariable, "");
        if (found == null) {
            found = find(getModelVariables(aDomain), aVariable, upper(aDomain));
        }
        if (found == null) {
            return Map.of();
        }
        // Copied so that adding the MetadataKeys never alters the rows cached in modelVariables.
        Map<String, String> out = new LinkedHashMap<>(found);
        putIfPresent(out, MetadataKeys.ROLE, found.get("role"));
        putIfPresent(out, MetadataKeys.CORE, found.get("core"));
        putIfPresent(out, MetadataKeys.CODELIST, found.get("codelist"));
        return out;
    }

    /** The row of that variable, a model row's {@code --} read as the prefix. */
    private static @Nullable Map<String, String> find(List<Map<String, String>> aRows, String aVariable,
            String aPrefix) {
        return aRows.stream()
                .filter(r -> aVariable.equalsIgnoreCase(r.getOrDefault("name", "").replace("--", aPrefix)))
                .findFirst().orElse(null);
    }

    @Override
    public Map<String, String> getDatasetMetadata(String aDomain) {
        if (products.isEmpty()) {
            return Map.of();
        }
        Listed listed = datasets.get(upper(aDomain));
        // An unknown domain still reports the standard name and version of the highest-precedence
        // product.
        StoredProduct product = listed == null ? products.getFirst() : listed.product();
        Map<String, String> out = new LinkedHashMap<>();
        if (listed != null) {
            putIfPresent(out, "name", listed.dataset().name());
            putIfPresent(out, "label", listed.dataset().label());
            putIfPresent(out, MetadataKeys.CLASS_NAME, listed.owner() == null ? null : listed.owner().name());
            putIfPresent(out, MetadataKeys.DATASET_STRUCTURE, listed.dataset().datasetStructure());
        }
        // "standards/sdtmig/3-4" gives name "sdtmig" and version "3-4".
        out.put(MetadataKeys.STANDARD_NAME, keySegment(product, 1));
        out.put(MetadataKeys.STANDARD_VERSION, keySegment(product, 2));
        out.put(MetadataKeys.IS_CUSTOM_DOMAIN, Boolean.toString(isDomainCustom(aDomain)));
        // The names are listed as stored, "--" included.
        out.put(MetadataKeys.MODEL_VARIABLES, String.join(",", getModelVariables(aDomain).stream()
                .map(r -> r.getOrDefault("name", "")).toList()));
        out.put(MetadataKeys.CT_VERSION, String.join(",", ctPackages.stream()
                .map(p -> String.valueOf(p.id())).toList()));
        out.put(MetadataKeys.PUBLISHED_CT_PACKAGES, String.join(",", publishedCtPackages));
        return out;
    }

    @Override
    public @Nullable String getDatasetClass(String aDomain) {
        // The guide listing wins, and the model's own listing is the fallback.
        Listed listed = datasets.getOrDefault(upper(aDomain), modelDatasets.get(upper(aDomain)));
        return listed == null || listed.owner() == null ? null : listed.owner().name();
    }

    /**
     * The model's variables for a domain: a dataset the model defines itself (Special-Purpose and the like) with its
     * own variables; otherwise the general-observation identifiers, the variables of the domain's class, then the
     * general-observation timing variables, each kept only where its usage restriction allows the domain.
     */
    @Override
    public List<Map<String, String>> getModelVariables(String aDomain) {
        // Computed once per upper-case domain and kept as an unmodifiable list shared by all
        // callers. The function must not call getModelVariables again, or the map throws on the
        // recursive update.
        return modelVariables.computeIfAbsent(upper(aDomain), domain -> {
            Listed own = modelDatasets.get(domain);
            if (own != null) {
                return own.dataset().variables().stream().map(LibraryMetadataProvider::row).toList();
            }
            // A domain with no class gives null, and classWalk then returns no variables.
            String className = getDatasetClass(domain);
            String normalised = SdtmObservationClasses.normalise(className);
            List<Map<String, String>> out = new ArrayList<>();
            for (StoredVariable v : classWalk(className)) {
                UsageRestrictions restrictions = UsageRestrictions.parse(v.usageRestrictions());
                // A restriction that cannot be parsed still lets the variable through when
                // allowsDomain says so. It is logged once per domain, when the cache entry is
                // built.
                if (!restrictions.allowsDomain(domain, normalised)) {
                    continue;
                }
                if (restrictions.isUnparseable()) {
                    LOGGER.log(System.Logger.Level.INFO, "Model variable " + v.name() + " is kept in " + domain
                            + " although its usage restriction is not understood: " + v.usageRestrictions());
                }
                out.add(row(v));
            }
            return List.copyOf(out);
        });
    }

    @Override
    public List<Map<String, String>> getModelVariablesForClass(String aModelClass) {
        return classWalk(aModelClass).stream().map(LibraryMetadataProvider::row).toList();
    }

    /** The model variables of the domain of a table, their {@code --} read as the domain; null when none. */
    @Override
    public @Nullable List<String> getStandardModelVariables(IDataTable aTable, DatasetResolver aResolver) {
        String domain = CdiscDomainResolver.cdiscDomainOf(aTable);
        // The lookup key is upper-cased, but "--" is replaced by the domain exactly as the
        // resolver gives it.
        List<String> names = getModelVariables(domain).stream().map(r -> r.get("name"))
                .filter(n -> n != null && !n.isBlank()).map(n -> n.replace("--", domain)).toList();
        return names.isEmpty() ? null : names;
    }

    /** Identifiers of the general observations, the class's own variables, then the rest of the general ones. */
    private List<StoredVariable> classWalk(@Nullable String aClassName) {
        // Classes match on their letters alone, so "Special-Purpose" and "SPECIAL PURPOSE" both
        // read as "SPECIALPURPOSE".
        StoredClass own = modelClass(letters(aClassName));
        if (own == null) {
            return List.of();
        }
        StoredClass general = modelClass(GENERAL_OBSERVATIONS);
        // When the domain's class is the general-observations class, its variables are not listed
        // a second time.
        List<StoredVariable> generalVariables = general == null || general == own ? List.of()
                : general.classVariables();
        List<StoredVariable> out = new ArrayList<>();
        generalVariables.stream().filter(LibraryMetadataProvider::isIdentifier).forEach(out::add);
        out.addAll(own.classVariables());
        generalVariables.stream().filter(v -> !isIdentifier(v)).forEach(out::add);
        return out;
    }

    private @Nullable StoredClass modelClass(String aLetters) {
        for (StoredProduct product : products) {
            for (StoredClass c : product.classes()) {
                // Empty letters never match, so a null or blank class name finds nothing. Only
                // classes that have class variables are considered.
                if (!c.classVariables().isEmpty() && !aLetters.isEmpty() && letters(c.name()).equals(aLetters)) {
                    return c;
                }
            }
        }
        return null;
    }

    private static boolean isIdentifier(StoredVariable aVariable) {
        return "IDENTIFIER".equalsIgnoreCase(strip(aVariable.role()));
    }

    @Override
    public List<String> getCodelistTerms(String aCodelistName) {
        // Terms without a submission value are dropped, and an unknown codelist gives an empty
        // list.
        return codelist(aCodelistName).map(c -> c.terms().stream().map(StoredTerm::submissionValue)
                .filter(s -> s != null).toList()).orElse(List.of());
    }

    @Override
    public Optional<Boolean> isCodelistExtensible(String aOid) {
        // Only "true", in any case, reads as extensible. A codelist without the flag gives an
        // empty Optional.
        return codelist(aOid).map(StoredCodelist::extensible).map(e -> Boolean.parseBoolean(e.strip()));
    }

    @Override
    public List<String> getPublishedCtPackages() {
        return publishedCtPackages;
    }

    /** A codelist of the chosen packages by concept id (C66731) or submission value (SEX), the first package's. */
    private Optional<StoredCodelist> codelist(String aName) {
        String name = aName.strip();
        // Packages are searched in the order they were chosen, and the first match wins.
        return ctPackages.stream().flatMap(p -> p.codelists().stream())
                .filter(c -> name.equalsIgnoreCase(c.conceptId()) || name.equalsIgnoreCase(c.submissionValue()))
                .findFirst();
    }

    private static Map<String, String> row(StoredVariable aVariable) {
        Map<String, String> row = new LinkedHashMap<>();
        putIfPresent(row, "name", aVariable.name());
        putIfPresent(row, "label", aVariable.label());
        putIfPresent(row, "role", aVariable.role());
        putIfPresent(row, "core", aVariable.core());
        putIfPresent(row, "data_type", aVariable.simpleDatatype());
        putIfPresent(row, "ordinal", aVariable.ordinal());
        // Several codelists are joined with commas, and a variable with none gets no codelist key.
        putIfPresent(row, "codelist", aVariable.codelistSubmissionValues().isEmpty() ? null
                : String.join(",", aVariable.codelistSubmissionValues()));
        return row;
    }

    private static void putIfPresent(Map<String, String> aMap, String aKey, @Nullable String aValue) {
        if (aValue != null) {
            aMap.put(aKey, aValue);
        }
    }

    private static String letters(@Nullable String aName) {
        return upper(aName).replaceAll("[^A-Z]", "");
    }

    private static String upper(@Nullable String aName) {
        // Null reads as "", and every lookup key is stripped and upper-cased in the root locale.
        return aName == null ? "" : aName.strip().toUpperCase(Locale.ROOT);
    }

    private static String strip(@Nullable String aText) {
        return aText == null ? "" : aText.strip();
    }
}
