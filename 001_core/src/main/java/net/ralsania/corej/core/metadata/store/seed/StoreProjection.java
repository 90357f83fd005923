/*
 * Turns one raw JSON product into the immutable stored records by walking its classes, datasets,
 * data structures, domains, scenarios, variables and fields. Each nested builder gets a path that
 * its parent built from the container name and the element's normalised name. When the projection
 * holds a sites set, text() normalises every single-valued text member and adds the path of each
 * value that changed. The set belongs to the caller and is filled during projection, so it is
 * complete only once product() returns.
 */
package net.ralsania.corej.core.metadata.store.seed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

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
 * Projects one raw {@code products[]}-shaped product onto the stored records. Members carry the names of the
 * record components, except the product's {@code _links.model.href} ({@code modelHref}) and a data structure's
 * {@code analysisVariableSets} ({@code variableSets}). With a site set, every text value passes through
 * {@link StoreTextNormaliser} and each changed one is recorded as {@code path.attribute}, the path spelled as
 * {@link StoreErrata} and {@link LabelFootnoteScan} spell it.
 */
final class StoreProjection {

	/** The normalised sites of this run, or null when values are taken as they are. */
	private final @Nullable Set<String> sites;

	/**
	 * StoreSeed uses this form for supplement products, whose text values are kept as written and
	 * record no sites.
	 */
	StoreProjection() {
		this(null);
	}

	/**
	 * The set is not copied: text() adds to the caller's own set, which is how StoreSeed gathers
	 * the sites of all products in one set.
	 */
	StoreProjection(@Nullable Set<String> aSites) {
		sites = aSites;
	}

	StoredProduct product(String aKey, JsonNode aRaw) {
		// The product key is the root path: under key k, a class whose name normalises to EVENTS
		// gets the path k/classes[EVENTS], and the model link is recorded at k.href.
		return new StoredProduct(aKey, text(aKey, aRaw, "name"), text(aKey, aRaw, "label"),
				text(aKey, aRaw, "version"), text(aKey, aRaw.path("_links").path("model"), "href"),
				text(aKey, aRaw, "description"), text(aKey, aRaw, "effectiveDate"),
				text(aKey, aRaw, "registrationStatus"), text(aKey, aRaw, "source"),
				list(aRaw, "classes", n -> clazz(at(aKey, "classes", n, "name"), n)),
				list(aRaw, "datasets", n -> dataset(at(aKey, "datasets", n, "name"), n)),
				list(aRaw, "dataStructures", n -> structure(at(aKey, "dataStructures", n, "name"), n)),
				list(aRaw, "domains", n -> domain(at(aKey, "domains", n, "name"), n)));
	}

	private StoredClass clazz(String aPath, JsonNode aNode) {
		return new StoredClass(text(aPath, aNode, "name"), text(aPath, aNode, "label"), text(aPath, aNode, "ordinal"),
				list(aNode, "classVariables", n -> variable(at(aPath, "classVariables", n, "name"), n)),
				list(aNode, "datasets", n -> dataset(at(aPath, "datasets", n, "name"), n)),
				text(aPath, aNode, "description"),
				list(aNode, "domains", n -> domain(at(aPath, "domains", n, "name"), n)),
				list(aNode, "scenarios", n -> scenario(at(aPath, "scenarios", n, "scenario"), n)),
				list(aNode, "cdashModelFields", n -> field(at(aPath, "cdashModelFields", n, "name"), n)));
	}

	private StoredDataset dataset(String aPath, JsonNode aNode) {
		return new StoredDataset(text(aPath, aNode, "name"), text(aPath, aNode, "label"),
				text(aPath, aNode, "ordinal"), text(aPath, aNode, "datasetStructure"),
				list(aNode, "variables", n -> variable(at(aPath, "variables", n, "name"), n)),
				text(aPath, aNode, "description"), text(aPath, aNode, "status"));
	}

	private StoredDataStructure structure(String aPath, JsonNode aNode) {
		return new StoredDataStructure(text(aPath, aNode, "name"), text(aPath, aNode, "label"),
				text(aPath, aNode, "ordinal"), text(aPath, aNode, "className"), text(aPath, aNode, "subClass"),
				list(aNode, "analysisVariableSets", n -> {
					// The raw member is analysisVariableSets, but the path uses the record's
					// component name variableSets.
					String path = at(aPath, "variableSets", n, "name");
					return new StoredVariableSet(text(path, n, "name"), text(path, n, "label"),
							text(path, n, "ordinal"),
							list(n, "variables", v -> variable(at(path, "variables", v, "name"), v)),
							text(path, n, "description"));
				}),
				text(aPath, aNode, "description"));
	}

	private StoredDomain domain(String aPath, JsonNode aNode) {
		return new StoredDomain(text(aPath, aNode, "name"), text(aPath, aNode, "label"),
				text(aPath, aNode, "ordinal"), text(aPath, aNode, "description"),
				list(aNode, "fields", n -> field(at(aPath, "fields", n, "name"), n)));
	}

	private StoredScenario scenario(String aPath, JsonNode aNode) {
		return new StoredScenario(text(aPath, aNode, "scenario"), text(aPath, aNode, "domain"),
				text(aPath, aNode, "domainName"), text(aPath, aNode, "ordinal"),
				list(aNode, "fields", n -> field(at(aPath, "fields", n, "name"), n)));
	}

	private StoredVariable variable(String aPath, JsonNode aNode) {
		// List members go through strings() and are never normalised or recorded as sites; only
		// single text members are.
		return new StoredVariable(text(aPath, aNode, "name"), text(aPath, aNode, "label"),
				text(aPath, aNode, "ordinal"), text(aPath, aNode, "core"), text(aPath, aNode, "role"),
				text(aPath, aNode, "simpleDatatype"), text(aPath, aNode, "description"), strings(aNode, "valueList"),
				text(aPath, aNode, "describedValueDomain"), strings(aNode, "codelistSubmissionValues"),
				text(aPath, aNode, "roleDescription"), text(aPath, aNode, "definition"), text(aPath, aNode, "notes"),
				text(aPath, aNode, "examples"), text(aPath, aNode, "usageRestrictions"),
				text(aPath, aNode, "variableCcode"), strings(aNode, "codelistIds"));
	}

	private StoredField field(String aPath, JsonNode aNode) {
		return new StoredField(text(aPath, aNode, "name"), text(aPath, aNode, "label"), text(aPath, aNode, "ordinal"),
				text(aPath, aNode, "core"), text(aPath, aNode, "definition"), text(aPath, aNode, "simpleDatatype"),
				strings(aNode, "codelistSubmissionValues"), text(aPath, aNode, "completionInstructions"),
				text(aPath, aNode, "implementationNotes"), text(aPath, aNode, "mappingInstructions"),
				text(aPath, aNode, "prompt"), text(aPath, aNode, "questionText"), text(aPath, aNode, "domainSpecific"),
				strings(aNode, "codelistIds"));
	}

	/** The path of an element, named by its normalised name as the stored record will carry it. */
	private static String at(String aParent, String aContainer, JsonNode aNode, String aNameField) {
		// The name is normalised even without sites, so a path names the element as the stored
		// record does; two siblings with the same name share one path.
		return aParent + "/" + aContainer + "[" + StoreTextNormaliser.normalise(aNameField, raw(aNode, aNameField)).value()
				+ "]";
	}

	/** A text member, normalised when this projection records sites. */
	private @Nullable String text(String aPath, JsonNode aNode, String aField) {
		String raw = raw(aNode, aField);
		if (sites == null) {
			return raw;
		}
		// A value counts as changed when normalise reports any kind; unchanged values add nothing,
		// and repeated paths collapse in the set.
		StoreTextNormaliser.Result result = StoreTextNormaliser.normalise(aField, raw);
		if (!result.kinds().isEmpty()) {
			sites.add(aPath + "." + aField);
		}
		return result.value();
	}

	/** Absent, null and container members read as null; a number or boolean as its text. */
	private static @Nullable String raw(JsonNode aNode, String aField) {
		JsonNode value = aNode.get(aField);
		// Example: {"ordinal": 3} gives "3"; a null or missing label gives null; an object or
		// array member gives null, not its JSON text.
		return value == null || value.isNull() || value.isContainerNode() ? null : value.asText();
	}

	private static List<String> strings(JsonNode aNode, String aField) {
		List<String> out = new ArrayList<>();
		// path() gives a missing node for an absent member, which iterates nothing, so an absent
		// list becomes empty; null and nested container items are dropped.
		aNode.path(aField).forEach(n -> {
			if (!n.isNull() && !n.isContainerNode()) {
				out.add(n.asText());
			}
		});
		return out;
	}

	private static <T> List<T> list(JsonNode aNode, String aField, Function<JsonNode, T> aElement) {
		List<T> out = new ArrayList<>();
		aNode.path(aField).forEach(n -> {
			// Non-object elements such as nulls or strings are skipped, so each element builder
			// always receives an object node.
			if (n.isObject()) {
				out.add(aElement.apply(n));
			}
		});
		return out;
	}
}
