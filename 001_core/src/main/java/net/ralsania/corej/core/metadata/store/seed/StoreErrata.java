package net.ralsania.corej.core.metadata.store.seed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.ralsania.corej.core.metadata.store.StoredClass;
import net.ralsania.corej.core.metadata.store.StoredDataStructure;
import net.ralsania.corej.core.metadata.store.StoredDataset;
import net.ralsania.corej.core.metadata.store.StoredDomain;
import net.ralsania.corej.core.metadata.store.StoredField;
import net.ralsania.corej.core.metadata.store.StoredProduct;
import net.ralsania.corej.core.metadata.store.StoredScenario;
import net.ralsania.corej.core.metadata.store.StoredVariable;
import net.ralsania.corej.core.metadata.store.StoredVariableSet;

import org.jspecify.annotations.Nullable;

/**
 * The corrections register.
 * <p>
 * A correction is data: a locator, the attribute, the value expected, the value
 * wanted, the upstream issue. One rule per kind gives every entry its behaviour:
 * an entry whose expectation no longer holds against the source is reported as
 * stale rather than applied.
 */
final class StoreErrata {

  /** Classpath location of the register. */
  static final String RESOURCE = "/metadata/store/store-errata.json";

  /** {@code sources} value naming the pickle source. */
  static final String SOURCE_PICKLE = "pickle";

  /** {@code sources} value naming the WebAPI source. */
  static final String SOURCE_WEBAPI = "webapi";

  /**
   * Every value {@code sources} may carry; anything else fails the load rather
   * than matching nothing.
   */
  private static final Set<String> SOURCES = Set.of(SOURCE_PICKLE, SOURCE_WEBAPI);

  /** Provenance source name of the register. */
  static final String PROVENANCE_SOURCE = "errata-register";

  /** Prefix of a register digest value: {@code sha256:} plus the hex. */
  static final String DIGEST_PREFIX = "sha256:";

  /** Reads and serialises the register document. */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** The {@code kind} vocabulary; {@link #parse} fails on anything outside it. */
  private static final Set<String> KINDS = Set.of(
      "set-attribute", "normalised", "add-variable", "add-field", "set-order", "remove-set",
      "move-field");

  private final List<Entry> entries;
  /** The register's identity: the sha256 of the document, hex-encoded. */
  private final String digest;

  /**
   * One correction. The {@code node} is kept whole for the kind-specific members.
   *
   * @param node   the entry as read, for kind-specific fields
   * @param id     unique, stable, usable in run reports
   * @param issue  the upstream issue, starting with {@code #}
   * @param product the key of the product the entry corrects
   * @param kind   {@code set-attribute}, {@code normalised}, {@code add-variable},
   *               {@code add-field}, {@code set-order}, {@code remove-set} or
   *               {@code move-field}
   */
  record Entry(String id, String issue, String product, String kind, JsonNode node) {

    /** The entry's {@code where} locator, member by member in document order. */
    Map<String, String> where() {
      return locator(node.path("where"));
    }

    /** The attribute the entry reads and writes. */
    String attribute() {

      return node.path("attribute").asText();
    }

    /** The value the source is expected to hold now; the entry is stale if it does not. */
    JsonNode expected() {

      return node.path("expected");
    }

    /** The value the entry writes; a string or, for a list attribute, an array of strings. */
    JsonNode corrected() {

      return node.path("corrected");
    }

    /** The recorded authority for the correction. */
    String authority() {

      return node.path("authority").asText();
    }

    /** The sources this entry applies to; an empty set means every one. */
    Set<String> sources() {

      // A TreeSet keeps the source names sorted, so the not-applicable message lists them in a
      // fixed order.
      Set<String> sources = new TreeSet<>();
      node.path("sources").forEach(n -> sources.add(n.asText()));
      return sources;
    }

    /** Whether this entry applies to the given source. */
    boolean appliesTo(String aSource) {

      Set<String> sources = sources();
      return sources.isEmpty() || sources.contains(aSource);
    }
    
    /** A locator object as an ordered map. */
    private static Map<String, String> locator(JsonNode aWhere) {

      Map<String, String> where = new LinkedHashMap<>();
      for (Map.Entry<String, JsonNode> e : aWhere.properties()) {
        where.put(e.getKey(), e.getValue().asText());
      }
      return where;
    }
  }

  /**
   * The result of a run: the amended products plus an account of every entry.
   * Every list names the entries.
   */
  record Outcome(Map<String, StoredProduct> products, List<String> applied, List<String> stale,
      List<String> unreached, List<String> notApplicable) {}

  /**
   * The location an entry names, with the operation that produces the amended
   * product from a function over the value found there.
   *
   * @param paths   every location the entry covers—one for every locator shape but
   *                datasets, and one per copy for a dataset variable
   */
  private record Target(String path, List<String> paths, @Nullable Object current,
      Function<UnaryOperator<Object>, StoredProduct> rewrite) {

    /** A single-location target, for every shape but datasets. */
    Target(String aPath, @Nullable Object aCurrent,
        Function<UnaryOperator<Object>, StoredProduct> aRewrite) {

      this(aPath, List.of(aPath), aCurrent, aRewrite);
    }
  }

  /** The source no longer matches what the entry expects. */
  private static final class StaleEntry extends Exception {
    private static final long serialVersionUID = 1L;

    StaleEntry(String aReason) {
      super(aReason);
    }
  }

  private StoreErrata(List<Entry> aEntries, String aDigest) {

    entries = List.copyOf(aEntries);
    digest = aDigest;
  }

  /** Loads and parses the bundled register; the digest is that of the resource's bytes. */
  static StoreErrata load() {

    try (InputStream in = StoreErrata.class.getResourceAsStream(RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException("errata register missing: " + RESOURCE);
      }
      byte[] bytes = in.readAllBytes();
      // The entries come from parse but the digest is taken from the raw bytes, so formatting or
      // member order in the file changes the digest even when the parsed content is the same.
      return new StoreErrata(parse(MAPPER.readTree(bytes)).entries, sha256(bytes));
    } catch (IOException e) {
      throw new UncheckedIOException("errata register unreadable: " + RESOURCE, e);
    }
  }

  /** Parses and checks a register document; the digest is that of its serialised form. */
  static StoreErrata parse(JsonNode aDocument) {

    List<Entry> entries = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    for (JsonNode node : aDocument.path("entries")) {
      String id = node.path("id").asText();
      String kind = node.path("kind").asText();
      String product = node.path("product").asText();
      String issue = node.path("issue").asText();
      // An empty id is refused as well as a repeat, since ids key the run report lists and must be
      // unique.
      if (id.isEmpty() || !ids.add(id)) {
        throw new IllegalStateException("errata register: missing or duplicate id " + id);
      }
      // Checked at parse time: a mistyped kind or an issue without '#' is a register bug.
      if (!KINDS.contains(kind)) {
        throw new IllegalStateException(
            "errata register: " + id + " has unknown kind " + kind + " (known: " + KINDS + ")");
      }
      if (product.isEmpty() || !issue.startsWith("#")) {
        throw new IllegalStateException(
            "errata register: " + id + " needs a product and a #issue row");
      }
      // The raw member is passed, not path, so an absent sources member reaches checkSources as
      // null and means every source.
      checkSources(id, node.get("sources"));
      entries.add(new Entry(id, issue, product, kind, node));
    }
    // The register's identity: the sha256 of the serialised document.
    try {
      // This digest is over Jackson's re-serialisation of the tree, so it differs from the one
      // load computes from the file bytes for the same register unless the file happens to be in
      // that exact form.
      return new StoreErrata(entries, sha256(MAPPER.writeValueAsBytes(aDocument)));
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("errata register: not serialisable", e);
    }
  }

  /** Absent means every source; present must be a non-empty list of known sources. */
  private static void checkSources(String aId, @Nullable JsonNode aSources) {

    if (aSources == null) {
      return;
    }
    // An empty list is refused rather than read as every source, so a register writer must omit
    // the member to mean all sources.
    if (!aSources.isArray() || aSources.isEmpty()) {
      throw new IllegalStateException("errata register: " + aId
          + " has sources that are not a non-empty list (omit the member for every source)");
    }
    for (JsonNode source : aSources) {
      // The source is compared by its text, so a non-string element is checked against SOURCES in
      // its text form.
      if (!SOURCES.contains(source.asText())) {
        throw new IllegalStateException("errata register: " + aId
            + " names the unknown source " + source + " (known: " + SOURCES + ")");
      }
    }
  }

  /** The sha256 of the register, hex-encoded. */
  String digest() {

    return digest;
  }

  /** sha256 of the document's bytes, hex-encoded; always available on a JVM. */
  private static String sha256(byte[] aBytes) {

    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(aBytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("JVM without SHA-256", e);
    }
  }

  /** The parsed entries, in register order. */
  List<Entry> entries() {

    return entries;
  }

  /**
   * Applies every entry to the matching product, as the given source. Where an
   * entry {@linkplain Entry#appliesTo applies}, the product is present and the
   * source still carries the recorded defect, the correction is written;
   * otherwise the entry lands on exactly one of the other lists, so that nothing
   * is counted as applied that was not, and nothing is skipped without being named.
   *
   * @param aSource        one of the {@code SOURCE_*} values
   * @param aNormalisedSites the sites the seeder normalised on this run, spelled
   *                        {@code path.attribute}; {@code normalised} entries are
   *                        checked against them
   */
  Outcome apply(Map<String, StoredProduct> aProducts, Collection<String> aNormalisedSites,
      String aSource) {

    // The input map is copied so the caller's products stay untouched; a TreeMap gives the
    // outcome's products a key order.
    Map<String, StoredProduct> products = new TreeMap<>(aProducts);
    Set<String> sites = new HashSet<>(aNormalisedSites);
    List<String> applied = new ArrayList<>();
    List<String> stale = new ArrayList<>();
    List<String> unreached = new ArrayList<>();
    List<String> notApplicable = new ArrayList<>();
    for (Entry entry : entries) {
      if (!entry.appliesTo(aSource)) {
        notApplicable.add(
            entry.id() + ": registered for " + entry.sources() + ", not applicable to a " + aSource + " seed");
        continue;
      }
      // Entries run in register order against the product as amended by earlier entries, so a
      // later entry's expectation sees earlier corrections to the same product.
      StoredProduct product = products.get(entry.product());
      if (product == null) {
        unreached.add(entry.id() + ": product " + entry.product() + " not in this source");
        continue;
      }
      try {
        // Each handler checks the entry's expectation against the data as it stands
        // and reports the entry as stale when it no longer holds.
        StoredProduct updated = switch (entry.kind()) {
          case "set-attribute" -> setAttribute(product, entry);
          case "normalised" -> assertNormalised(product, entry, sites);
          case "add-variable" -> addVariable(product, entry);
          case "add-field" -> addField(product, entry);
          case "set-order" -> setOrder(product, entry);
          case "remove-set" -> removeSet(product, entry);
          case "move-field" -> moveField(product, entry);
          // Unreachable for a parsed register, since parse already rejects kinds outside KINDS;
          // kept because the switch must be exhaustive over strings.
          default -> throw new IllegalStateException(entry.kind());
        };
        // The amended product replaces the old one only when the handler returns; a stale entry
        // throws before this line and leaves the product as it was.
        products.put(entry.product(), updated);
        applied.add(entry.id());
      } catch (StaleEntry e) {
        stale.add(entry.id() + ": " + e.getMessage());
      }
    }
    return new Outcome(products, applied, stale, unreached, notApplicable);
  }

  private static StoredProduct setAttribute(StoredProduct aProduct, Entry aEntry) throws StaleEntry {

    Target target = locate(aProduct, aEntry.where());
    String attribute = aEntry.attribute();
    Object current = attributeOf(target.current(), attribute);
    Object expected = fromJson(aEntry.expected());
    // Comparison is by value: an absent expected member and an absent attribute both read as null
    // and match, and a list expectation matches only a list holding the same strings in the same
    // order.
    if (!Objects.equals(current, expected)) {
      throw new StaleEntry(attribute + " expected " + describe(expected) + " but the source now holds "
          + describe(current) + " at " + target.path());
    }
    Object corrected = fromJson(aEntry.corrected());
    // The rewrite copies only the records along the path to the target; everything off the path is
    // carried over as it is.
    return target.rewrite().apply(o -> withAttribute(o, attribute, corrected));
  }

  /**
   * Changes nothing: checks that the seeder's normalisation reached every site
   * the entry covers and that the value there is the registered one. Stale is
   * reported in both directions.
   */
  private static StoredProduct assertNormalised(StoredProduct aProduct, Entry aEntry, Set<String> aSites)
      throws StaleEntry {

    Target target = locate(aProduct, aEntry.where());
    String attribute = aEntry.attribute();
    // Every copy the entry reaches must be a normalised site; the value is read from
    // the first, as the dataset copies are required to agree.
    for (String path : target.paths()) {
      // Sites are spelled path.attribute, matching what the seeder reports, so a dataset variable
      // with two copies needs both copy sites present.
      String site = path + "." + attribute;
      if (!aSites.contains(site)) {
        throw new StaleEntry(
            "the seeder's normalisation no longer changes " + site + " - the source no longer carries the defect");
      }
    }
    // The value is read from the first copy only, which is enough because locateDatasetVariable
    // has already failed the entry when copies differ.
    Object current = attributeOf(target.current(), attribute);
    Object corrected = fromJson(aEntry.corrected());
    if (!Objects.equals(current, corrected)) {
      throw new StaleEntry(attribute + " normalised to " + describe(current) + " rather than the registered "
          + describe(corrected) + " at " + target.path());
    }
    // The product is returned unchanged; the entry is still counted as applied, meaning the
    // normalisation was confirmed.
    return aProduct;
  }

  // --------------------------------------------------------------------------
  // The kinds that add, reorder, remove or move elements.
  // --------------------------------------------------------------------------

  /**
   * Inserts one variable into a class's variables after the variable named by
   * {@code after}—the position is found by name, not by index. The ordinals are
   * then renumbered {@code 1..n}; this is refused unless the existing ordinals are
   * exactly {@code 1..n}.
   */
  private static StoredProduct addVariable(StoredProduct aProduct, Entry aEntry) throws StaleEntry {

    String className = aEntry.where().get("class");
    String after = aEntry.node().path("after").asText();
    JsonNode spec = aEntry.node().path("variable");
    String name = spec.path("name").asText();
    int index = indexOfClass(aProduct, className);
    if (index < 0) {
      throw new StaleEntry("class " + className + " not in " + aProduct.key());
    }
    StoredClass clazz = aProduct.classes().get(index);
    List<StoredVariable> vars = new ArrayList<>(clazz.classVariables());
    int at = -1;
    for (int i = 0; i < vars.size(); i++) {
      String n = vars.get(i).name();
      // The check for the name already being present runs over every variable before the position
      // is used, so an entry whose variable the source now carries is stale rather than
      // duplicated.
      if (name.equals(n)) {
        throw new StaleEntry(name + " is already in class " + className + " - the source now carries it");
      }
      if (after.equals(n)) {
        at = i;
      }
      // The ordinals must read exactly 1..n in list order, for example 1, 2, 3 for three
      // variables, before insertion; otherwise renumbering after the insert would silently rewrite
      // ordinals the source set differently.
      if (!Integer.toString(i + 1).equals(vars.get(i).ordinal())) {
        throw new StaleEntry("class " + className + " ordinals are no longer contiguous 1.." + vars.size()
            + " (" + n + " is " + vars.get(i).ordinal() + "), so the inserted ordinal cannot be derived");
      }
    }
    if (at < 0) {
      throw new StaleEntry("the position variable " + after + " is not in class " + className);
    }
    StoredVariable added = StoredVariable.builder()
        .name(name)
        .label(text(spec, "label"))
        .simpleDatatype(text(spec, "simpleDatatype"))
        .role(text(spec, "role"))
        .roleDescription(text(spec, "roleDescription"))
        .description(text(spec, "description"))
        .usageRestrictions(text(spec, "usageRestrictions"))
        .build();
    // The new variable goes directly after the named one; with variables A, B, C and after B, the
    // list becomes A, B, new, C and the ordinals are renumbered 1, 2, 3, 4.
    vars.add(at + 1, added);
    List<StoredVariable> renumbered = new ArrayList<>(vars.size());
    for (int i = 0; i < vars.size(); i++) {
      // Ordinals are rewritten for every variable, not only those after the insert point, which is
      // harmless because the check above proved they were already 1..n.
      renumbered.add(withVariableAttribute(vars.get(i), "ordinal", Integer.toString(i + 1), null));
    }
    return withClass(aProduct, index, withClassVariables(clazz, renumbered));
  }

  /**
   * Appends one field to a class's domain, provided the field is absent. The
   * ordinal is taken from the entry rather than derived.
   */
  private static StoredProduct addField(StoredProduct aProduct, Entry aEntry) throws StaleEntry {

    Map<String, String> where = aEntry.where();
    JsonNode spec = aEntry.node().path("field");
    String name = spec.path("name").asText();
    int ci = indexOfClass(aProduct, where.get("class"));
    if (ci < 0) {
      throw new StaleEntry("class " + where.get("class") + " not in " + aProduct.key());
    }
    StoredClass clazz = aProduct.classes().get(ci);
    int di = indexOf(clazz.domains(), StoredDomain::name, where.get("domain"));
    if (di < 0) {
      throw new StaleEntry("domain " + where.get("domain") + " not in class " + where.get("class")
          + " of " + aProduct.key());
    }
    StoredDomain domain = clazz.domains().get(di);
    if (indexOf(domain.fields(), StoredField::name, name) >= 0) {
      throw new StaleEntry(name + " is already a field of domain " + domain.name()
          + " - the source now carries it");
    }
    StoredField added = StoredField.builder()
        .name(name)
        .ordinal(text(spec, "ordinal"))
        .core(text(spec, "core"))
        .label(text(spec, "label"))
        .definition(text(spec, "definition"))
        .simpleDatatype(text(spec, "simpleDatatype"))
        .completionInstructions(text(spec, "completionInstructions"))
        .implementationNotes(text(spec, "implementationNotes"))
        .mappingInstructions(text(spec, "mappingInstructions"))
        .prompt(text(spec, "prompt"))
        .questionText(text(spec, "questionText"))
        .build();
    List<StoredField> fields = new ArrayList<>(domain.fields());
    fields.add(added);
    List<StoredDomain> domains = new ArrayList<>(clazz.domains());
    domains.set(di, new StoredDomain(
        domain.name(), domain.label(), domain.ordinal(), domain.description(), fields));
    return withClass(aProduct, ci, new StoredClass(
        clazz.name(), clazz.label(), clazz.ordinal(),
        clazz.classVariables(), clazz.datasets(), clazz.description(),
        domains, clazz.scenarios(), clazz.cdashModelFields()));
  }

  /**
   * Reorders a structure's variable sets. Refused unless the current order is the
   * expected one and the corrected order is a permutation of the current sets.
   */
  private static StoredProduct setOrder(StoredProduct aProduct, Entry aEntry) throws StaleEntry {

    String structureName = aEntry.where().get("structure");
    int si = indexOf(aProduct.dataStructures(), StoredDataStructure::name, structureName);
    if (si < 0) {
      throw new StaleEntry("structure " + structureName + " not in " + aProduct.key());
    }
    StoredDataStructure structure = aProduct.dataStructures().get(si);
    List<String> current = structure.variableSets().stream().map(StoredVariableSet::name).toList();
    List<String> expected = stringList(aEntry.expected());
    List<String> corrected = stringList(aEntry.corrected());
    if (!current.equals(expected)) {
      throw new StaleEntry("set order expected " + expected + " but the source now holds " + current);
    }
    // The size check is needed as well as the set comparison, because a corrected list that
    // repeats a name, such as A, A, B against A, B, would pass the set check alone.
    if (corrected == null || !new HashSet<>(corrected).equals(new HashSet<>(current))
        || corrected.size() != current.size()) {
      throw new StaleEntry("the corrected order " + corrected + " is not a permutation of the current sets "
          + current);
    }
    // The existing ordinals, sorted, are assigned to the new arrangement position by
    // position; a set on a blank slot gets no ordinal.
    List<String> ordinals = new ArrayList<>();
    for (StoredVariableSet set : structure.variableSets()) {
      ordinals.add(set.ordinal() == null ? "" : set.ordinal());
    }
    // Ordinals are sorted numerically with blanks and non-numeric values last, so for current
    // ordinals 3, 1, "" and a new order C, A, B the sets receive 1, 3 and then a blank.
    ordinals.sort((a, b) -> Integer.compare(ordinalOf(a), ordinalOf(b)));
    List<StoredVariableSet> reordered = new ArrayList<>();
    for (int i = 0; i < corrected.size(); i++) {
      // The lookup by name always succeeds here, since the permutation check has proved each
      // corrected name is a current set.
      StoredVariableSet set = structure.variableSets().get(
          indexOf(structure.variableSets(), StoredVariableSet::name, corrected.get(i)));
      // A blank slot in the sorted ordinals means there are fewer numeric ordinals than sets; the
      // set then gets none, as its own ordinal may have been dealt to another set.
      String ordinal = ordinals.get(i).isEmpty() ? null : ordinals.get(i);
      reordered.add(new StoredVariableSet(set.name(), set.label(), ordinal, set.variables(), set.description()));
    }
    return withStructure(aProduct, si, withSets(structure, reordered));
  }

  /**
   * Removes a variable set from a structure, provided the set still holds exactly
   * the expected variables, in order.
   */
  private static StoredProduct removeSet(StoredProduct aProduct, Entry aEntry) throws StaleEntry {

    Map<String, String> where = aEntry.where();
    int si = indexOf(aProduct.dataStructures(), StoredDataStructure::name, where.get("structure"));
    if (si < 0) {
      throw new StaleEntry("structure " + where.get("structure") + " not in " + aProduct.key());
    }
    StoredDataStructure structure = aProduct.dataStructures().get(si);
    int vi = indexOf(structure.variableSets(), StoredVariableSet::name, where.get("set"));
    if (vi < 0) {
      throw new StaleEntry("set " + where.get("set") + " not in structure " + where.get("structure")
          + " of " + aProduct.key());
    }
    // The comparison is by variable name in order, so the same variables in another order make the
    // entry stale.
    List<String> names = structure.variableSets().get(vi).variables().stream()
        .map(StoredVariable::name).toList();
    List<String> expected = stringList(aEntry.expected());
    if (!names.equals(expected)) {
      throw new StaleEntry("set " + where.get("set") + " expected the variables " + expected
          + " but the source now holds " + names);
    }
    List<StoredVariableSet> sets = new ArrayList<>(structure.variableSets());
    sets.remove(vi);
    return withStructure(aProduct, si, withSets(structure, sets));
  }

  /**
   * Moves a field from a class's CDASH model fields into a product domain, creating
   * the domain if the entry allows it. The field moves with every attribute intact,
   * or the entry is stale: the field is gone from the class, already in the domain,
   * or the domain is absent and not to be created.
   */
  private static StoredProduct moveField(StoredProduct aProduct, Entry aEntry) throws StaleEntry {

    String name = aEntry.node().path("field").asText();
    String fromClass = aEntry.node().path("from").path("class").asText();
    String toDomain = aEntry.node().path("to").path("domain").asText();
    boolean create = aEntry.node().path("createDomain").asBoolean(false);
    int ci = indexOfClass(aProduct, fromClass);
    if (ci < 0) {
      throw new StaleEntry("class " + fromClass + " not in " + aProduct.key());
    }
    StoredClass clazz = aProduct.classes().get(ci);
    int fi = indexOf(clazz.cdashModelFields(), StoredField::name, name);
    if (fi < 0) {
      throw new StaleEntry(name + " is no longer a field of class " + fromClass);
    }
    int di = indexOf(aProduct.domains(), StoredDomain::name, toDomain);
    if (di < 0 && !create) {
      throw new StaleEntry("domain " + toDomain + " is not in " + aProduct.key()
          + " and the entry does not create it");
    }
    // When the domain is to be created it starts with no label, ordinal or description and no
    // fields, and is appended after the existing domains.
    StoredDomain domain = di < 0 ? new StoredDomain(toDomain, null, null, null, List.of())
        : aProduct.domains().get(di);
    // A newly created domain is empty, so this check can only fail for a domain that already
    // exists.
    if (indexOf(domain.fields(), StoredField::name, name) >= 0) {
      throw new StaleEntry(name + " is already a field of domain " + toDomain + " - the source moved it");
    }
    List<StoredField> fromFields = new ArrayList<>(clazz.cdashModelFields());
    StoredField moved = fromFields.remove(fi);
    List<StoredField> toFields = new ArrayList<>(domain.fields());
    toFields.add(moved);
    List<StoredDomain> domains = new ArrayList<>(aProduct.domains());
    StoredDomain rewrittenDomain = new StoredDomain(
        domain.name(), domain.label(), domain.ordinal(), domain.description(), toFields);
    if (di < 0) {
      domains.add(rewrittenDomain);
    } else {
      domains.set(di, rewrittenDomain);
    }
    List<StoredClass> classes = new ArrayList<>(aProduct.classes());
    classes.set(ci, new StoredClass(
        clazz.name(), clazz.label(), clazz.ordinal(), clazz.classVariables(), clazz.datasets(),
        clazz.description(), clazz.domains(), clazz.scenarios(), fromFields));
    // Domains are applied to the product after the classes change, so both edits land in the
    // returned product.
    return withDomains(withClasses(aProduct, classes), domains);
  }

  // --------------------------------------------------------------------------
  // Locators: one branch per place a value can sit, each returning the value and
  // the means to put the amended value back.
  // --------------------------------------------------------------------------

  private static Target locate(StoredProduct aProduct, Map<String, String> aWhere) throws StaleEntry {

    String key = aProduct.key();
    // The locator shape is chosen by which keys are present, in this order: field first, then
    // structure, dataset and class, so a locator naming both field and class is a field locator.
    if (aWhere.containsKey("field")) {
      return locateField(aProduct, aWhere);
    }
    if (aWhere.containsKey("structure")) {
      // A data structure sits at the product level; the entry addresses the structure
      // itself, one of its sets, or a variable in a set.
      int si = indexOf(aProduct.dataStructures(), StoredDataStructure::name, aWhere.get("structure"));
      if (si < 0) {
        throw new StaleEntry("structure " + aWhere.get("structure") + " not in " + key);
      }
      StoredDataStructure structure = aProduct.dataStructures().get(si);
      String path = key + "/dataStructures[" + structure.name() + "]";
      if (!aWhere.containsKey("set")) {
        return new Target(path, structure,
            op -> withStructure(aProduct, si, (StoredDataStructure) op.apply(structure)));
      }
      int vi = indexOf(structure.variableSets(), StoredVariableSet::name, aWhere.get("set"));
      if (vi < 0) {
        throw new StaleEntry("set " + aWhere.get("set") + " not in structure " + structure.name() + " of " + key);
      }
      StoredVariableSet set = structure.variableSets().get(vi);
      String setPath = path + "/variableSets[" + set.name() + "]";
      if (!aWhere.containsKey("variable")) {
        return new Target(setPath, set, op -> {
          List<StoredVariableSet> sets = new ArrayList<>(structure.variableSets());
          sets.set(vi, (StoredVariableSet) op.apply(set));
          return withStructure(aProduct, si, withSets(structure, sets));
        });
      }
      int xi = indexOf(set.variables(), StoredVariable::name, aWhere.get("variable"));
      if (xi < 0) {
        throw new StaleEntry(
            "variable " + aWhere.get("variable") + " not in set " + set.name() + " of " + key);
      }
      StoredVariable variable = set.variables().get(xi);
      return new Target(setPath + "/variables[" + variable.name() + "]", variable, op -> {
        List<StoredVariable> vars = new ArrayList<>(set.variables());
        vars.set(xi, (StoredVariable) op.apply(variable));
        List<StoredVariableSet> sets = new ArrayList<>(structure.variableSets());
        sets.set(vi, new StoredVariableSet(set.name(), set.label(), set.ordinal(), vars, set.description()));
        return withStructure(aProduct, si, withSets(structure, sets));
      });
    }
    // A dataset locator takes priority over a class locator, so a where naming both dataset and
    // class searches every class, not just the one named.
    if (aWhere.containsKey("dataset")) {
      return locateDatasetVariable(aProduct, aWhere.get("dataset"), aWhere.get("variable"));
    }
    if (aWhere.containsKey("class")) {
      int ci = indexOfClass(aProduct, aWhere.get("class"));
      if (ci < 0) {
        throw new StaleEntry("class " + aWhere.get("class") + " not in " + key);
      }
      StoredClass clazz = aProduct.classes().get(ci);
      int xi = indexOf(clazz.classVariables(), StoredVariable::name, aWhere.get("variable"));
      if (xi < 0) {
        throw new StaleEntry(
            "variable " + aWhere.get("variable") + " not in class " + clazz.name() + " of " + key);
      }
      StoredVariable variable = clazz.classVariables().get(xi);
      String path = key + "/classes[" + clazz.name() + "]/classVariables[" + variable.name() + "]";
      return new Target(path, variable, op -> {
        List<StoredVariable> vars = new ArrayList<>(clazz.classVariables());
        vars.set(xi, (StoredVariable) op.apply(variable));
        return withClass(aProduct, ci, withClassVariables(clazz, vars));
      });
    }
    // A locator with none of the recognised keys cannot be resolved and is reported as stale
    // rather than failing the run.
    throw new StaleEntry("locator " + aWhere + " names no class, dataset, structure or field");
  }

  /**
   * The {@code {dataset, variable}} locator. It covers every copy of the dataset in
   * the product—one nested in each class that carries it, then the standalone one—
   * and the target's current value is the first copy. Copies that differ make the
   * entry stale, because one {@code corrected} cannot write two different
   * {@code expected} values.
   */
  private static Target locateDatasetVariable(StoredProduct aProduct, @Nullable String aDataset, @Nullable String aVariable)
      throws StaleEntry {

    String key = aProduct.key();
    List<String> paths = new ArrayList<>();
    List<Function<UnaryOperator<Object>, UnaryOperator<StoredProduct>>> rewrites =
        new ArrayList<>();
    StoredVariable first = null;
    for (int ci = 0; ci < aProduct.classes().size(); ci++) {
      StoredClass clazz = aProduct.classes().get(ci);
      int di = indexOf(clazz.datasets(), StoredDataset::name, aDataset);
      if (di < 0) {
        continue;
      }
      StoredDataset dataset = clazz.datasets().get(di);
      int xi = indexOf(dataset.variables(), StoredVariable::name, aVariable);
      if (xi < 0) {
        // A class that carries the dataset but not the variable makes the whole entry stale, even
        // if other copies have it.
        throw new StaleEntry("variable " + aVariable + " not in dataset " + aDataset
            + " (class " + clazz.name() + ") of " + key);
      }
      StoredVariable variable = dataset.variables().get(xi);
      // The first copy found becomes the target's current value; every later copy must be equal to
      // it, which is what lets setAttribute compare one value and write it to all copies.
      if (first == null) {
        first = variable;
      } else if (!first.equals(variable)) {
        throw new StaleEntry("the copies of " + aDataset + "." + aVariable + " in " + key
            + " differ, so one correction cannot serve both");
      }
      paths.add(key + "/classes[" + clazz.name() + "]/datasets[" + dataset.name()
          + "]/variables[" + variable.name() + "]");
      int classIndex = ci;
      // Each rewrite re-reads the class and dataset from the product it is handed rather than the
      // captured ones, because the rewrites run in sequence and each must build on the product the
      // previous copy's rewrite returned.
      rewrites.add(op -> product -> {
        StoredClass c = product.classes().get(classIndex);
        StoredDataset d = c.datasets().get(di);
        List<StoredVariable> vars = new ArrayList<>(d.variables());
        vars.set(xi, (StoredVariable) op.apply(d.variables().get(xi)));
        List<StoredDataset> datasets = new ArrayList<>(c.datasets());
        datasets.set(di, withVariables(d, vars));
        return withClass(product, classIndex, new StoredClass(
            c.name(), c.label(), c.ordinal(), c.classVariables(), datasets,
            c.description(), c.domains(), c.scenarios(), c.cdashModelFields()));
      });
    }
    int di = indexOf(aProduct.datasets(), StoredDataset::name, aDataset);
    if (di >= 0) {
      StoredDataset dataset = aProduct.datasets().get(di);
      int xi = indexOf(dataset.variables(), StoredVariable::name, aVariable);
      if (xi < 0) {
        throw new StaleEntry("variable " + aVariable + " not in dataset " + aDataset + " of " + key);
      }
      StoredVariable variable = dataset.variables().get(xi);
      if (first == null) {
        first = variable;
      } else if (!first.equals(variable)) {
        throw new StaleEntry("the copies of " + aDataset + "." + aVariable + " in " + key
            + " differ, so one correction cannot serve both");
      }
      paths.add(key + "/datasets[" + dataset.name() + "]/variables[" + variable.name() + "]");
      // The standalone dataset is rewritten after the class copies, by index di, which the class
      // rewrites never touch.
      rewrites.add(op -> product -> {
        StoredDataset d = product.datasets().get(di);
        List<StoredVariable> vars = new ArrayList<>(d.variables());
        vars.set(xi, (StoredVariable) op.apply(d.variables().get(xi)));
        List<StoredDataset> datasets = new ArrayList<>(product.datasets());
        datasets.set(di, withVariables(d, vars));
        return withDatasets(product, datasets);
      });
    }
    // No class and no standalone dataset carried the dataset name, so there is nothing to correct
    // and the entry is stale.
    if (first == null) {
      throw new StaleEntry("dataset " + aDataset + " not in " + key);
    }
    // The rewrites are chained in the order the paths were found, so writing one correction
    // updates every copy of the dataset variable in a single amended product.
    return new Target(paths.get(0), paths, first, op -> {
      StoredProduct product = aProduct;
      for (var rewrite : rewrites) {
        product = rewrite.apply(op).apply(product);
      }
      return product;
    });
  }

  /**
   * The field locator: a product domain, or within a class a domain, a scenario
   * or the CDASH model fields.
   */
  private static Target locateField(StoredProduct aProduct, Map<String, String> aWhere) throws StaleEntry {

    String key = aProduct.key();
    String name = aWhere.get("field");
    // Without a class the field is looked up in the product's own domains; with one, the domain
    // key, then the scenario key, then the class's CDASH model fields decide the place.
    if (!aWhere.containsKey("class")) {
      // Domain-only locator: a domain of the product itself.
      int di = indexOf(aProduct.domains(), StoredDomain::name, aWhere.get("domain"));
      if (di < 0) {
        throw new StaleEntry("domain " + aWhere.get("domain") + " not in " + key);
      }
      StoredDomain domain = aProduct.domains().get(di);
      int fi = indexOf(domain.fields(), StoredField::name, name);
      if (fi < 0) {
        throw new StaleEntry("field " + name + " not in domain " + domain.name() + " of " + key);
      }
      StoredField field = domain.fields().get(fi);
      String path = key + "/domains[" + domain.name() + "]/fields[" + field.name() + "]";
      return new Target(path, field, op -> {
        List<StoredField> fields = new ArrayList<>(domain.fields());
        fields.set(fi, (StoredField) op.apply(field));
        List<StoredDomain> domains = new ArrayList<>(aProduct.domains());
        domains.set(di, new StoredDomain(
            domain.name(), domain.label(), domain.ordinal(), domain.description(), fields));
        return withDomains(aProduct, domains);
      });
    }
    int ci = indexOfClass(aProduct, aWhere.get("class"));
    if (ci < 0) {
      throw new StaleEntry("class " + aWhere.get("class") + " not in " + key);
    }
    StoredClass clazz = aProduct.classes().get(ci);
    String classPath = key + "/classes[" + clazz.name() + "]";
    if (aWhere.containsKey("domain")) {
      int di = indexOf(clazz.domains(), StoredDomain::name, aWhere.get("domain"));
      if (di < 0) {
        throw new StaleEntry("domain " + aWhere.get("domain") + " not in class " + clazz.name() + " of " + key);
      }
      StoredDomain domain = clazz.domains().get(di);
      int fi = indexOf(domain.fields(), StoredField::name, name);
      if (fi < 0) {
        throw new StaleEntry("field " + name + " not in domain " + domain.name() + " of " + key);
      }
      StoredField field = domain.fields().get(fi);
      String path = classPath + "/domains[" + domain.name() + "]/fields[" + field.name() + "]";
      return new Target(path, field, op -> {
        List<StoredField> fields = new ArrayList<>(domain.fields());
        fields.set(fi, (StoredField) op.apply(field));
        List<StoredDomain> domains = new ArrayList<>(clazz.domains());
        domains.set(di, new StoredDomain(
            domain.name(), domain.label(), domain.ordinal(), domain.description(), fields));
        return withClass(aProduct, ci, new StoredClass(
            clazz.name(), clazz.label(), clazz.ordinal(), clazz.classVariables(), clazz.datasets(),
            clazz.description(), domains, clazz.scenarios(), clazz.cdashModelFields()));
      });
    }
    if (aWhere.containsKey("scenario")) {
      int si = indexOf(clazz.scenarios(), StoredScenario::scenario, aWhere.get("scenario"));
      if (si < 0) {
        throw new StaleEntry(
            "scenario " + aWhere.get("scenario") + " not in class " + clazz.name() + " of " + key);
      }
      StoredScenario scenario = clazz.scenarios().get(si);
      int fi = indexOf(scenario.fields(), StoredField::name, name);
      if (fi < 0) {
        throw new StaleEntry("field " + name + " not in scenario " + scenario.scenario() + " of " + key);
      }
      StoredField field = scenario.fields().get(fi);
      String path = classPath + "/scenarios[" + scenario.scenario() + "]/fields[" + field.name() + "]";
      return new Target(path, field, op -> {
        List<StoredField> fields = new ArrayList<>(scenario.fields());
        fields.set(fi, (StoredField) op.apply(field));
        List<StoredScenario> scenarios = new ArrayList<>(clazz.scenarios());
        scenarios.set(si, new StoredScenario(
            scenario.scenario(), scenario.domain(), scenario.domainName(), scenario.ordinal(), fields));
        return withClass(aProduct, ci, new StoredClass(
            clazz.name(), clazz.label(), clazz.ordinal(), clazz.classVariables(), clazz.datasets(),
            clazz.description(), clazz.domains(), scenarios, clazz.cdashModelFields()));
      });
    }
    // A class locator with neither domain nor scenario addresses the class's CDASH model fields.
    int fi = indexOf(clazz.cdashModelFields(), StoredField::name, name);
    if (fi < 0) {
      throw new StaleEntry("field " + name + " not in class " + clazz.name() + " of " + key);
    }
    StoredField field = clazz.cdashModelFields().get(fi);
    String path = classPath + "/cdashModelFields[" + field.name() + "]";
    return new Target(path, field, op -> {
      List<StoredField> fields = new ArrayList<>(clazz.cdashModelFields());
      fields.set(fi, (StoredField) op.apply(field));
      return withClass(aProduct, ci, new StoredClass(
          clazz.name(), clazz.label(), clazz.ordinal(), clazz.classVariables(), clazz.datasets(),
          clazz.description(), clazz.domains(), clazz.scenarios(), fields));
    });
  }

  // --------------------------------------------------------------------------
  // Attribute access, spelled out per record type.
  // --------------------------------------------------------------------------

  static @Nullable Object attributeOf(@Nullable Object aTarget, String aAttribute) {

    if (aTarget instanceof StoredVariable v) {
      return switch (aAttribute) {
        case "name" -> v.name();
        case "label" -> v.label();
        case "ordinal" -> v.ordinal();
        case "core" -> v.core();
        case "role" -> v.role();
        case "simpleDatatype" -> v.simpleDatatype();
        case "description" -> v.description();
        case "describedValueDomain" -> v.describedValueDomain();
        case "roleDescription" -> v.roleDescription();
        case "definition" -> v.definition();
        case "notes" -> v.notes();
        case "examples" -> v.examples();
        case "usageRestrictions" -> v.usageRestrictions();
        case "variableCcode" -> v.variableCcode();
        case "codelistIds" -> v.codelistIds();
        case "codelistSubmissionValues" -> v.codelistSubmissionValues();
        default -> throw new IllegalArgumentException("not a variable attribute: " + aAttribute);
      };
    }
    if (aTarget instanceof StoredField f) {
      return switch (aAttribute) {
        case "name" -> f.name();
        case "label" -> f.label();
        case "ordinal" -> f.ordinal();
        case "core" -> f.core();
        case "definition" -> f.definition();
        case "simpleDatatype" -> f.simpleDatatype();
        case "completionInstructions" -> f.completionInstructions();
        case "implementationNotes" -> f.implementationNotes();
        case "mappingInstructions" -> f.mappingInstructions();
        case "prompt" -> f.prompt();
        case "questionText" -> f.questionText();
        case "codelistIds" -> f.codelistIds();
        default -> throw new IllegalArgumentException("not a field attribute: " + aAttribute);
      };
    }
    if (aTarget instanceof StoredVariableSet s) {
      return switch (aAttribute) {
        case "name" -> s.name();
        case "label" -> s.label();
        case "ordinal" -> s.ordinal();
        case "description" -> s.description();
        default -> throw new IllegalArgumentException("not a set attribute: " + aAttribute);
      };
    }
    if (aTarget instanceof StoredDataStructure d) {
      return switch (aAttribute) {
        case "label" -> d.label();
        case "description" -> d.description();
        default -> throw new IllegalArgumentException("not a structure attribute: " + aAttribute);
      };
    }
    throw new IllegalArgumentException("no attributes on " + aTarget);
  }

  private static Object withAttribute(Object aTarget, String aAttribute, @Nullable Object aValue) {

    // A correction is either a string or a list of strings, as fromJson produces; the value is
    // split so each attribute setter picks the shape it stores, and the other shape is null.
    String s = aValue instanceof String vs ? vs : null;
    @SuppressWarnings("unchecked")
    List<String> l = aValue instanceof List<?> ? (List<String>) aValue : null;
    if (aTarget instanceof StoredVariable v) {
      return withVariableAttribute(v, aAttribute, s, l);
    }
    if (aTarget instanceof StoredField f) {
      return withFieldAttribute(f, aAttribute, s, l);
    }
    if (aTarget instanceof StoredVariableSet v) {
      return switch (aAttribute) {
        case "name" -> new StoredVariableSet(s, v.label(), v.ordinal(), v.variables(), v.description());
        case "label" -> new StoredVariableSet(v.name(), s, v.ordinal(), v.variables(), v.description());
        case "ordinal" -> new StoredVariableSet(v.name(), v.label(), s, v.variables(), v.description());
        case "description" -> new StoredVariableSet(
            v.name(), v.label(), v.ordinal(), v.variables(), s);
        default -> throw new IllegalArgumentException("not a set attribute: " + aAttribute);
      };
    }
    if (aTarget instanceof StoredDataStructure d) {
      return switch (aAttribute) {
        case "label" -> new StoredDataStructure(
            d.name(), s, d.ordinal(), d.className(), d.subClass(), d.variableSets(), d.description());
        case "description" -> new StoredDataStructure(
            d.name(), d.label(), d.ordinal(), d.className(), d.subClass(), d.variableSets(), s);
        default -> throw new IllegalArgumentException("not a structure attribute: " + aAttribute);
      };
    }
    throw new IllegalArgumentException("no attributes on " + aTarget);
  }

  private static StoredVariable withVariableAttribute(
      StoredVariable v, String aAttribute, @Nullable String s, @Nullable List<String> l) {

    String name = v.name();
    String label = v.label();
    String ordinal = v.ordinal();
    String core = v.core();
    String role = v.role();
    String simpleDatatype = v.simpleDatatype();
    String description = v.description();
    String describedValueDomain = v.describedValueDomain();
    List<String> codelistSubmissionValues = v.codelistSubmissionValues();
    String roleDescription = v.roleDescription();
    String definition = v.definition();
    String notes = v.notes();
    String examples = v.examples();
    String usageRestrictions = v.usageRestrictions();
    String variableCcode = v.variableCcode();
    List<String> codelistIds = v.codelistIds();
    switch (aAttribute) {
      case "name" -> name = s;
      case "label" -> label = s;
      case "ordinal" -> ordinal = s;
      case "core" -> core = s;
      case "role" -> role = s;
      case "simpleDatatype" -> simpleDatatype = s;
      case "description" -> description = s;
      case "describedValueDomain" -> describedValueDomain = s;
      case "roleDescription" -> roleDescription = s;
      case "definition" -> definition = s;
      case "notes" -> notes = s;
      case "examples" -> examples = s;
      case "usageRestrictions" -> usageRestrictions = s;
      case "variableCcode" -> variableCcode = s;
      case "codelistIds" -> codelistIds = l;
      // For a list attribute the value comes from the list argument, so a string correction
      // written to codelistIds or codelistSubmissionValues arrives as null and clears the list.
      case "codelistSubmissionValues" -> codelistSubmissionValues = l;
      default -> throw new IllegalArgumentException("not a variable attribute: " + aAttribute);
    }
    return new StoredVariable(
        name, label, ordinal, core, role, simpleDatatype, description, v.valueList(),
        describedValueDomain, codelistSubmissionValues, roleDescription, definition, notes, examples,
        usageRestrictions, variableCcode, codelistIds);
  }

  private static StoredField withFieldAttribute(
      StoredField f, String aAttribute, @Nullable String s, @Nullable List<String> l) {

    String name = f.name();
    String label = f.label();
    String ordinal = f.ordinal();
    String core = f.core();
    String definition = f.definition();
    String simpleDatatype = f.simpleDatatype();
    String completionInstructions = f.completionInstructions();
    String implementationNotes = f.implementationNotes();
    String mappingInstructions = f.mappingInstructions();
    String prompt = f.prompt();
    String questionText = f.questionText();
    List<String> codelistIds = f.codelistIds();
    switch (aAttribute) {
      case "name" -> name = s;
      case "label" -> label = s;
      case "ordinal" -> ordinal = s;
      case "core" -> core = s;
      case "definition" -> definition = s;
      case "simpleDatatype" -> simpleDatatype = s;
      case "completionInstructions" -> completionInstructions = s;
      case "implementationNotes" -> implementationNotes = s;
      case "mappingInstructions" -> mappingInstructions = s;
      case "prompt" -> prompt = s;
      case "questionText" -> questionText = s;
      // For codelistIds the value comes from the list argument, so a string correction arrives as
      // null and clears the list; every other case takes the string and a list correction becomes
      // null.
      case "codelistIds" -> codelistIds = l;
      default -> throw new IllegalArgumentException("not a field attribute: " + aAttribute);
    }
    return new StoredField(
        name, label, ordinal, core, definition, simpleDatatype, f.codelistSubmissionValues(),
        completionInstructions, implementationNotes, mappingInstructions, prompt, questionText,
        f.domainSpecific(), codelistIds);
  }

  // --------------------------------------------------------------------------
  // Immutable rebuilds along the locator path; unchanged lists are shared rather
  // than copied.
  // --------------------------------------------------------------------------

  private static StoredProduct withClasses(StoredProduct p, List<StoredClass> aClasses) {
    return new StoredProduct(p.key(), p.name(), p.label(), p.version(), p.modelHref(),
        p.description(), p.effectiveDate(), p.registrationStatus(), p.source(),
        aClasses, p.datasets(), p.dataStructures(), p.domains());
  }

  private static StoredProduct withDatasets(StoredProduct p, List<StoredDataset> aDatasets) {
    return new StoredProduct(p.key(), p.name(), p.label(), p.version(), p.modelHref(),
        p.description(), p.effectiveDate(), p.registrationStatus(), p.source(),
        p.classes(), aDatasets, p.dataStructures(), p.domains());
  }
  
  private static StoredProduct withStructures(StoredProduct p, List<StoredDataStructure> aStructures) {
    return new StoredProduct(p.key(), p.name(), p.label(), p.version(), p.modelHref(),
        p.description(), p.effectiveDate(), p.registrationStatus(), p.source(),
        p.classes(), p.datasets(), aStructures, p.domains());
  }
  
  private static StoredProduct withDomains(StoredProduct p, List<StoredDomain> aDomains) {
    return new StoredProduct(p.key(), p.name(), p.label(), p.version(), p.modelHref(),
        p.description(), p.effectiveDate(), p.registrationStatus(), p.source(),
        p.classes(), p.datasets(), p.dataStructures(), aDomains);
  }

  private static StoredProduct withClass(StoredProduct aProduct, int aIndex, StoredClass aClass) {

    List<StoredClass> classes = new ArrayList<>(aProduct.classes());
    classes.set(aIndex, aClass);
    return withClasses(aProduct, classes);
  }
  
  private static StoredProduct withStructure(StoredProduct aProduct, int aIndex, StoredDataStructure aStructure) {
    
    List<StoredDataStructure> structures = new ArrayList<>(aProduct.dataStructures());
    structures.set(aIndex, aStructure);
    return withStructures(aProduct, structures);
  }

  private static StoredClass withClassVariables(StoredClass c, List<StoredVariable> aVariables) {
    return new StoredClass(c.name(), c.label(), c.ordinal(), aVariables, c.datasets(),
        c.description(), c.domains(), c.scenarios(), c.cdashModelFields());
  }

  private static StoredDataset withVariables(StoredDataset d, List<StoredVariable> aVariables) {
    return new StoredDataset(d.name(), d.label(), d.ordinal(), d.datasetStructure(),
        aVariables, d.description(), d.status());
  }
  
  private static StoredDataStructure withSets(StoredDataStructure d, List<StoredVariableSet> aSets) {
    return new StoredDataStructure(d.name(), d.label(), d.ordinal(), d.className(),
        d.subClass(), aSets, d.description());
  }

  private static int indexOfClass(StoredProduct aProduct, @Nullable String aName) {

    return indexOf(aProduct.classes(), StoredClass::name, aName);
  }

  /**
   * A null wanted name always yields not-found, so a locator key missing from the where map is
   * reported as stale instead of matching an element with a null name.
   */
  private static <T> int indexOf(List<T> aList, Function<T, @Nullable String> aName, @Nullable String aWanted) {

    if (aWanted == null) {
      return -1;
    }
    for (int i = 0; i < aList.size(); i++) {
      // The first element with the name wins; later elements with the same name are never reached
      // by any locator.
      if (aWanted.equals(aName.apply(aList.get(i)))) {
        return i;
      }
    }
    return -1;
  }

  /** Numeric order; blank and non-numeric ordinals sort last. */
  private static int ordinalOf(String aOrdinal) {

    try {
      return aOrdinal.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(aOrdinal);
    } catch (NumberFormatException e) {
      return Integer.MAX_VALUE;
    }
  }

  /** A JSON string member as the stored convention reads it: absent and {@code null} are {@code null}. */
  private static @Nullable String text(JsonNode aNode, String aField) {

    JsonNode value = aNode.get(aField);
    // A present non-null member is read with asText, so a number or boolean in the spec is stored
    // as its text.
    return value == null || value.isNull() ? null : value.asText();
  }

  /** A JSON array as strings, or {@code null} for an absent, {@code null} or non-array member. */
  private static @Nullable List<String> stringList(JsonNode aNode) {

    // An expected or corrected member that is not an array becomes null, so set-order and
    // remove-set treat a string there as a mismatch and report the entry stale.
    if (aNode == null || aNode.isNull() || aNode.isMissingNode() || !aNode.isArray()) {
      return null;
    }
    List<String> out = new ArrayList<>();
    aNode.forEach(n -> out.add(n.asText()));
    return out;
  }

  private static @Nullable Object fromJson(JsonNode aNode) {

    if (aNode == null || aNode.isNull() || aNode.isMissingNode()) {
      return null;
    }
    if (aNode.isArray()) {
      return stringList(aNode);
    }
    // Any non-array value, including a number or boolean, is compared and written as its text.
    return aNode.asText();
  }

  private static String describe(@Nullable Object aValue) {

    return aValue == null ? "<absent>" : "'" + aValue + "'";
  }
}
