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
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.ralsania.corej.core.metadata.store.StoredClass;
import net.ralsania.corej.core.metadata.store.StoredDataStructure;
import net.ralsania.corej.core.metadata.store.StoredDataset;
import net.ralsania.corej.core.metadata.store.StoredProduct;
import net.ralsania.corej.core.metadata.store.StoredVariable;
import net.ralsania.corej.core.metadata.store.StoredVariableSet;

import org.jspecify.annotations.Nullable;

/**
 * The <em>store supplements</em>: approved product amendments, loaded from {@value #RESOURCE}, each keyed by a product key under
 * <code>standards/</code> and carrying a non-blank {@code approval} and a {@code product} object.
 *
 * <p>Entries are validated at load: keys must follow the product-key grammar, start with <code>standards/</code> and be unique;
 * no variable of the product's store projection may carry free text; and the raw product may carry no free-text member
 * ({@code description}, {@code notes}, {@code definition}, {@code examples}, {@code roleDescription} or
 * {@code usageRestrictions}), except a {@code description} on the product itself or on an element of a
 * {@link #DESCRIBED_CONTAINERS described container}.</p>
 *
 * <p>The register's SHA-256 digest, together with the keys applied, forms the {@code provenanceRef} of an import.</p>
 */
public final class StoreSupplements {

	/** The shipped store-supplements resource. */
	static final String RESOURCE = "/metadata/store/store-supplements.json";
	/** The provenance source name for supplement entries. */
	static final String PROVENANCE_SOURCE = "store-supplement";
	/** Prefix of the {@code provenanceRef} digest token. */
	static final String DIGEST_PREFIX = "sha256:";
	/** Separator that introduces the applied-keys suffix of a {@code provenanceRef}. */
	static final String APPLIED_SEPARATOR = " applied:";
	/** Delimiter between applied keys. */
	static final String KEY_SEPARATOR = ",";

	/** The product-key grammar. */
	private static final Pattern PRODUCT_KEY =
			Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*(?:/[A-Za-z0-9][A-Za-z0-9._-]*)*");
	/** The key prefix every supplement must carry. */
	private static final String STANDARDS_PREFIX = "standards/";
	/** Free-text members refused on raw product nodes. */
	private static final Set<String> FREE_TEXT_MEMBERS = Set.of(
			"description", "notes", "definition", "examples", "roleDescription", "usageRestrictions");
	/** Containers whose elements may carry a {@code description}. */
	private static final Set<String> DESCRIBED_CONTAINERS = Set.of(
			"classes", "datasets", "dataStructures", "analysisVariableSets");
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Shipped key universe, computed once on first access. */
	private static final class Shipped {
		/**
		 * The holder class defers loading the shipped register until the first call to
		 * shippedKeys(). A load failure surfaces as ExceptionInInitializerError on that call and
		 * as NoClassDefFoundError on every later call.
		 */
		static final Set<String> KEYS = keysOf(load());
	}

	/**
	 * One supplement entry.
	 *
	 * @param key      the product key being amended
	 * @param approval the owner ruling record (non-blank)
	 * @param product  the {@code products[]}-shaped amendment record
	 */
	record Supplement(String key, String approval, JsonNode product) {

		Supplement {
			Objects.requireNonNull(key, "key");
			Objects.requireNonNull(approval, "approval");
			Objects.requireNonNull(product, "product");
		}
	}

	private final List<Supplement> supplements;
	private final String digest;

	private StoreSupplements(List<Supplement> aSupplements, String aDigest) {
		supplements = List.copyOf(aSupplements);
		digest = aDigest;
	}

	/**
	 * Loads and validates the shipped register under the content rules in the class comment.
	 *
	 * @return the parsed register
	 * @throws IllegalStateException if the resource is missing or any entry breaks a rule
	 * @throws UncheckedIOException  if the resource is unreadable
	 */
	static StoreSupplements load() {
		try (InputStream in = StoreSupplements.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("seed supplements missing: " + RESOURCE);
			}
			// The digest covers the raw file bytes, so a whitespace or member-order edit changes
			// the provenanceRef even when the content is unchanged.
			byte[] bytes = in.readAllBytes();
			return new StoreSupplements(parseEntries(MAPPER.readTree(bytes)), sha256(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException("seed supplements unreadable: " + RESOURCE, e);
		}
	}

	/**
	 * Parses and validates a register document already on the JSON tree (the shipped file, or a test fixture).
	 *
	 * @param aDocument the register document
	 * @return the parsed register, with a digest over the document's compact serialisation
	 */
	static StoreSupplements parse(JsonNode aDocument) {
		List<Supplement> entries = parseEntries(aDocument);
		try {
			// This digest covers the compact re-serialisation, so the same document loaded from a
			// file and passed here yields different digests.
			return new StoreSupplements(entries, sha256(MAPPER.writeValueAsBytes(aDocument)));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("seed supplements: not serialisable", e);
		}
	}

	private static List<Supplement> parseEntries(JsonNode aDocument) {
		JsonNode list = aDocument.path("supplements");
		if (!list.isArray()) {
			throw new IllegalStateException("seed supplements: no 'supplements' list");
		}
		List<Supplement> entries = new ArrayList<>();
		Set<String> keys = new LinkedHashSet<>();
		for (JsonNode node : list) {
			// A missing or non-text key reads as the empty string, which fails the grammar check
			// below.
			String key = node.path("key").asText();
			// The grammar needs a segment after every slash, so a bare "standards/" is refused.
			// Example accepted key: "standards/sdtm-1.2".
			if (!PRODUCT_KEY.matcher(key).matches() || !key.startsWith(STANDARDS_PREFIX)) {
				throw new IllegalStateException("seed supplements: '" + key
						+ "' is not a standards/ product key of the store's grammar");
			}
			// Uniqueness is checked only after the grammar check, so a malformed duplicate reports
			// the grammar error.
			if (!keys.add(key)) {
				throw new IllegalStateException("seed supplements: duplicate key " + key);
			}
			// A missing approval member reads as "" and is refused as blank.
			String approval = node.path("approval").asText();
			if (approval.isBlank()) {
				throw new IllegalStateException("seed supplements: " + key + " names no approval");
			}
			// get() rather than path(), so an absent product is null here instead of a missing
			// node.
			JsonNode product = node.get("product");
			if (product == null || !product.isObject()) {
				throw new IllegalStateException("seed supplements: " + key + " has no product");
			}
			// The projected check runs before the raw walk, so text that both checks would catch
			// reports the variable error. The root is walked with description allowed, since the
			// product itself may be described.
			refuseVariableText(key, product);
			refuseRawText(key, product, "", true);
			entries.add(new Supplement(key, approval, product));
		}
		return entries;
	}

	/**
	 * Refuses free text on every variable of the product's store projection: class variables, dataset variables and the
	 * variables of each data structure's variable sets.
	 */
	private static void refuseVariableText(String aKey, JsonNode aProduct) {
		// Checking the projection catches variable text wherever the projection draws it from, not
		// only at the raw member names.
		StoredProduct projected = new StoreProjection().product(aKey, aProduct);
		for (StoredClass clazz : projected.classes()) {
			refuseVariableText(aKey, clazz.name(), clazz.classVariables());
			for (StoredDataset dataset : clazz.datasets()) {
				refuseVariableText(aKey, dataset.name(), dataset.variables());
			}
		}
		for (StoredDataset dataset : projected.datasets()) {
			refuseVariableText(aKey, dataset.name(), dataset.variables());
		}
		for (StoredDataStructure structure : projected.dataStructures()) {
			for (StoredVariableSet set : structure.variableSets()) {
				refuseVariableText(aKey, structure.name() + "/" + set.name(), set.variables());
			}
		}
	}

	private static void refuseVariableText(String aKey, @Nullable String aOwner, List<StoredVariable> aVariables) {
		for (StoredVariable variable : aVariables) {
			String slot = freeTextSlot(variable);
			if (slot != null) {
				// An owner without a name prints as "null" in the message.
				throw new IllegalStateException("seed supplements: " + aKey + " " + aOwner + "." + variable.name()
						+ " carries a variable " + slot + " - the CDISC Notes text is not shipped");
			}
		}
	}

	/** Walks the raw product tree refusing free-text members; {@code description} passes only where {@code aMayDescribe} holds. */
	private static void refuseRawText(String aKey, JsonNode aNode, String aPointer, boolean aMayDescribe) {
		if (aNode.isObject()) {
			for (Map.Entry<String, JsonNode> member : aNode.properties()) {
				String name = member.getKey();
				String pointer = aPointer + "/" + name;
				// description is the only member that can pass, and only where the caller allowed
				// it. The other free-text names are always refused.
				if (FREE_TEXT_MEMBERS.contains(name) && !(aMayDescribe && "description".equals(name))) {
					throw new IllegalStateException("seed supplements: " + aKey + " carries a free-text member '"
							+ name + "' at " + pointer + " - the CDISC Notes text is not shipped");
				}
				// Only array elements of a described container may be described. If such a
				// container holds an object instead of an array, its members get no allowance.
				refuseRawElements(aKey, member.getValue(), pointer, DESCRIBED_CONTAINERS.contains(name));
			}
		} else if (aNode.isArray()) {
			// Arrays nested directly in arrays never pass the allowance down.
			refuseRawElements(aKey, aNode, aPointer, false);
		}
	}

	private static void refuseRawElements(String aKey, JsonNode aValue, String aPointer, boolean aElementsMayDescribe) {
		if (!aValue.isArray()) {
			refuseRawText(aKey, aValue, aPointer, false);
			return;
		}
		for (int i = 0; i < aValue.size(); i++) {
			// The pointer names the index, e.g. "/classes/0/description".
			refuseRawText(aKey, aValue.get(i), aPointer + "/" + i, aElementsMayDescribe);
		}
	}

	/** The first free-text slot carried by one variable's store copy, or null. */
	private static @Nullable String freeTextSlot(StoredVariable aVariable) {
		// The check order fixes which slot is named when a variable carries several.
		if (aVariable.description() != null) {
			return "description";
		}
		if (aVariable.notes() != null) {
			return "notes";
		}
		if (aVariable.definition() != null) {
			return "definition";
		}
		if (aVariable.examples() != null) {
			return "examples";
		}
		if (aVariable.roleDescription() != null) {
			return "roleDescription";
		}
		return aVariable.usageRestrictions() != null ? "usageRestrictions" : null;
	}

	List<Supplement> supplements() {
		return supplements;
	}

	/** The register digest. */
	String digest() {
		return digest;
	}

	/**
	 * Mints the {@code provenanceRef} carried by one import: a digest token, then the applied-keys suffix when anything
	 * applied.
	 *
	 * @param aApplied the keys applied, joined in the given order
	 * @return the {@code provenanceRef}
	 */
	String provenanceRef(List<String> aApplied) {
		// Example: "sha256:" + 64 hex chars + " applied:standards/a,standards/b". With no keys,
		// only the digest token remains.
		String ref = DIGEST_PREFIX + digest;
		return aApplied.isEmpty() ? ref : ref + APPLIED_SEPARATOR + String.join(KEY_SEPARATOR, aApplied);
	}

	/**
	 * The keys named in a {@code provenanceRef}. A ref without the suffix names none.
	 *
	 * @param aRef a {@code provenanceRef}
	 * @return the applied keys
	 */
	static Set<String> appliedKeys(String aRef) {
		// The grammar forbids spaces and commas in keys, so neither the separator nor the
		// delimiter can occur inside a key.
		int at = aRef.indexOf(APPLIED_SEPARATOR);
		if (at < 0) {
			return Set.of();
		}
		Set<String> keys = new LinkedHashSet<>();
		// The -1 limit keeps trailing empty pieces; they and any empty piece are dropped, so "
		// applied:" alone names no keys.
		for (String key : aRef.substring(at + APPLIED_SEPARATOR.length()).split(KEY_SEPARATOR, -1)) {
			if (!key.isEmpty()) {
				keys.add(key);
			}
		}
		// Set.copyOf does not keep the insertion order, and order from the ref is not preserved
		// here.
		return Set.copyOf(keys);
	}

	/** The PUBLIC shipped-register key universe, computed once. */
	public static Set<String> shippedKeys() {
		return Shipped.KEYS;
	}

	/** The key universe of one register; split out so tests can check constructed fixtures, not just the shipped file. */
	static Set<String> keysOf(StoreSupplements aRegister) {
		Set<String> keys = new LinkedHashSet<>();
		aRegister.supplements().forEach(s -> keys.add(s.key()));
		// The result is an unmodifiable set; its iteration order is unspecified.
		return Set.copyOf(keys);
	}

	private static String sha256(byte[] aBytes) {
		try {
			// The output is lowercase hex, 64 characters for SHA-256.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(aBytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("JVM without SHA-256", e);
		}
	}
}
