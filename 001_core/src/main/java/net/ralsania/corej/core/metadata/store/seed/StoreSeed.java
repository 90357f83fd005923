package net.ralsania.corej.core.metadata.store.seed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.ralsania.corej.core.metadata.store.StoredClass;
import net.ralsania.corej.core.metadata.store.StoredDataStructure;
import net.ralsania.corej.core.metadata.store.StoredDataset;
import net.ralsania.corej.core.metadata.store.StoredDomain;
import net.ralsania.corej.core.metadata.store.StoredProduct;

import org.jspecify.annotations.Nullable;

/**
 * The seed steps in their order, for seeders outside this package: project and normalise every product, apply the
 * errata register, add the supplements, scan labels for footnote markers. Stale and unreached errata and footnote
 * hits become warnings; the register digest and the supplements {@code provenanceRef} go into the store manifest.
 */
public final class StoreSeed {

	private static final System.Logger LOGGER = System.getLogger(StoreSeed.class.getName());

	/** The seed source name of a pickle seed, as the manifest and the register spell it. */
	public static final String SOURCE_PICKLE = StoreErrata.SOURCE_PICKLE;

	/**
	 * @param products       the seeded products by key, in key order
	 * @param errataApplied  the ids of the errata written or confirmed
	 * @param errataDigest   {@code sha256:} and the register digest
	 * @param supplementsRef the supplements {@code provenanceRef} of this seed
	 */
	public record Result(Map<String, StoredProduct> products, List<String> warnings, List<String> errataApplied,
			String errataDigest, String supplementsRef) {
	}

	private StoreSeed() {
	}

	/** Runs the steps over the raw products of a pickle source, keyed by product key. */
	public static Result pickle(Map<String, JsonNode> aRawProducts) {
		// One site set for every product, so the register can check its normalised entries against
		// this whole run.
		Set<String> sites = new HashSet<>();
		StoreProjection projection = new StoreProjection(sites);
		// A TreeMap keeps the products in key order, which Result promises.
		Map<String, StoredProduct> projected = new TreeMap<>();
		aRawProducts.forEach((key, raw) -> projected.put(key, projection.product(key, raw)));
		// Normalisation runs first: the register's normalised entries are checked against its sites.
		StoreErrata errata = StoreErrata.load();
		StoreErrata.Outcome outcome = errata.apply(projected, sites, SOURCE_PICKLE);
		outcome.notApplicable().forEach(n -> LOGGER.log(System.Logger.Level.DEBUG, n));
		// Copied into a fresh TreeMap so the merges below can add keys and the order stays key
		// order whatever map the outcome returns.
		Map<String, StoredProduct> products = new TreeMap<>(outcome.products());
		StoreSupplements supplements = StoreSupplements.load();
		List<String> applied = new ArrayList<>();
		for (StoreSupplements.Supplement s : supplements.supplements()) {
			// Supplements are projected without sites, so they are not normalised and the errata
			// never see them. A key the source lacks is added whole; otherwise amend decides.
			products.merge(s.key(), new StoreProjection().product(s.key(), s.product()), StoreSeed::amend);
			// Every supplement key is listed, whether it added a product or amended one.
			applied.add(s.key());
		}
		List<String> warnings = new ArrayList<>();
		outcome.stale().forEach(s -> warnings.add("stale erratum " + s));
		outcome.unreached().forEach(s -> warnings.add("unreached erratum " + s));
		// The scan runs after the supplements, so their labels are scanned too.
		LabelFootnoteScan.scan(products).forEach(h -> warnings.add("label ends in a footnote marker: " + h));
		return new Result(products, warnings, outcome.applied(), StoreErrata.DIGEST_PREFIX + errata.digest(),
				supplements.provenanceRef(applied));
	}

	/**
	 * A supplement amends a product the source carries by adding the classes, datasets, data structures and domains
	 * it lacks by name; it never rewrites an element the source has.
	 */
	private static StoredProduct amend(StoredProduct aSource, StoredProduct aAmendment) {
		return new StoredProduct(aSource.key(), aSource.name(), aSource.label(), aSource.version(),
				aSource.modelHref(), aSource.description(), aSource.effectiveDate(), aSource.registrationStatus(),
				aSource.source(), added(aSource.classes(), aAmendment.classes(), StoredClass::name),
				added(aSource.datasets(), aAmendment.datasets(), StoredDataset::name),
				added(aSource.dataStructures(), aAmendment.dataStructures(), StoredDataStructure::name),
				added(aSource.domains(), aAmendment.domains(), StoredDomain::name));
	}

	private static <T> List<T> added(List<T> aHave, List<T> aMore, Function<T, @Nullable String> aName) {
		// A null name counts as a name: when the source has an unnamed element, every unnamed
		// amendment element is left out.
		Set<@Nullable String> names = new HashSet<>();
		aHave.forEach(t -> names.add(aName.apply(t)));
		List<T> out = new ArrayList<>(aHave);
		// The name set is not updated as elements are added, so two amendment elements sharing a
		// new name are both kept.
		aMore.stream().filter(t -> !names.contains(aName.apply(t))).forEach(out::add);
		return out;
	}
}
