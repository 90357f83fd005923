package net.ralsania.corej.core.metadata.store.seed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Scans the stored metadata for labels and prompts that end in an apparatus marker (a
 * footnote or endnote reference).
 *
 * <p>Footnote markers are recognised in one of three surface forms:
 *
 * <ul>
 *   <li>a trailing symbol: {@code *}, {@code †}, {@code ‡}
 *   <li>a bracketed reference: {@code [b]}, {@code [1]}, {@code [iii]}
 *   <li>a Unicode superscript: {@code Arm Between Calipers Position¹}
 * </ul>
 *
 * <p>Superscripts are also legitimate in plain labels, so the scan separates a superscript
 * that reads as a unit exponent ({@code mm²}, {@code cm³}) from one that could be an
 * apparatus marker, and reports only the latter.
 */
final class LabelFootnoteScan {

    /** An apparatus marker ends the label as a footnote or endnote reference. */
    static final Pattern FOOTNOTE_TAIL =
            Pattern.compile(
                    ".*(\\*|†|‡|\\[(?:\\d+|i{1,3}|iv|vi{0,3}|ix|I{1,3}|IV|VI{0,3}|IX|[abde])\\])\\s*$");

    /** A run of superscript digits at the end of the label. */
    private static final Pattern SUPERSCRIPT_TAIL =
            Pattern.compile("(?:.*\\s)?(\\S*?)[\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079]+\\s*$");

    /**
     * A unit spelling worth legitimately keeping a superscript: a slash ratio ({@code mg/dL},
     * {@code kg/m²}) or a lowercase symbol of at most three letters ({@code mm},
     * {@code µg}). A word such as {@code Pocket} or {@code Edge} is not a unit, so
     * a superscript after it is a candidate.
     */
    private static final Pattern UNIT_WORD =
            Pattern.compile(".*/.*|[a-z\u00b5]{1,3}");

    private LabelFootnoteScan() {
    }

    /**
     * Returns one entry per affected element, as {@code "<path>: '<text>'"}.
     *
     * @param aProducts stored products, keyed by product key
     * @return the components that carry an apparatus marker or an ambiguous superscript
     */
    static List<String> scan(Map<String, StoredProduct> aProducts) {
        // Hits are added in walk order. Within a product that is class labels first, then product
        // datasets, data structures and domains. Across products the order follows the map's
        // iteration order.
        List<String> hits = new ArrayList<>();
        for (StoredProduct product : aProducts.values()) {
            String key = product.key();
            for (StoredClass clazz : product.classes()) {
                // Each path segment holds the element's name in brackets. The resulting strings
                // are meant for reading and are not parsed back anywhere in this class.
                String cp = key + "/classes[" + clazz.name() + "]";
                check(hits, cp, clazz.label());
                for (StoredVariable v : clazz.classVariables()) {
                    check(hits, cp + "/classVariables[" + v.name() + "]", v.label());
                }
                for (StoredDataset ds : clazz.datasets()) {
                    dataset(hits, cp, ds);
                }
                for (StoredDomain domain : clazz.domains()) {
                    domain(hits, cp, domain);
                }
                for (StoredScenario scenario : clazz.scenarios()) {
                    String sp = cp + "/scenarios[" + scenario.scenario() + "]";
                    for (StoredField f : scenario.fields()) {
                        field(hits, sp + "/fields[" + f.name() + "]", f);
                    }
                }
                for (StoredField f : clazz.cdashModelFields()) {
                    field(hits, cp + "/cdashModelFields[" + f.name() + "]", f);
                }
            }
            // Datasets and domains can sit on a class or directly on the product. The same helpers
            // walk both, with a different parent path.
            for (StoredDataset ds : product.datasets()) {
                dataset(hits, key, ds);
            }
            for (StoredDataStructure structure : product.dataStructures()) {
                String sp = key + "/dataStructures[" + structure.name() + "]";
                check(hits, sp, structure.label());
                for (StoredVariableSet set : structure.variableSets()) {
                    String vp = sp + "/variableSets[" + set.name() + "]";
                    check(hits, vp, set.label());
                    for (StoredVariable v : set.variables()) {
                        check(hits, vp + "/variables[" + v.name() + "]", v.label());
                    }
                }
            }
            for (StoredDomain domain : product.domains()) {
                domain(hits, key, domain);
            }
        }
        return hits;
    }

    private static void dataset(List<String> aHits, String aParent, StoredDataset aDataset) {
        String dp = aParent + "/datasets[" + aDataset.name() + "]";
        check(aHits, dp, aDataset.label());
        for (StoredVariable v : aDataset.variables()) {
            check(aHits, dp + "/variables[" + v.name() + "]", v.label());
        }
    }

    private static void domain(List<String> aHits, String aParent, StoredDomain aDomain) {
        String dp = aParent + "/domains[" + aDomain.name() + "]";
        check(aHits, dp, aDomain.label());
        for (StoredField f : aDomain.fields()) {
            field(aHits, dp + "/fields[" + f.name() + "]", f);
        }
    }

    /**
     * A field gives up to two entries: one for its label and one for its prompt. The prompt entry
     * is marked " prompt" so the two can be told apart under the same path.
     */
    private static void field(List<String> aHits, String aPath, StoredField aField) {
        check(aHits, aPath, aField.label());
        // The prompt is checked as well and reported with its own tag
        if (aField.prompt() != null && endsInFootnote(aField.prompt())) {
            aHits.add(aPath + " prompt: '" + aField.prompt() + "'");
        }
    }

    /**
     * A null label is skipped without a hit, so optional labels need no guard at the call sites.
     */
    private static void check(List<String> aHits, String aPath, @Nullable String aLabel) {
        if (aLabel != null && endsInFootnote(aLabel)) {
            aHits.add(aPath + ": '" + aLabel + "'");
        }
    }

    /**
     * Returns whether the label ends in an apparatus marker rather than a meaningful superscript.
     *
     * @param aText label text
     * @return true when the text ends in a footnote marker or a superscript not following a unit
     */
    static boolean endsInFootnote(String aText) {
        // The symbol and bracket forms are reported whatever word comes before them. Only the
        // superscript form needs the unit test below.
        if (FOOTNOTE_TAIL.matcher(aText).matches()) {
            return true;
        }
        // matches() is used rather than find(), so the superscript run plus optional trailing
        // whitespace has to end the whole text. A superscript in the middle of a label is never
        // reported.
        Matcher superscript = SUPERSCRIPT_TAIL.matcher(aText);
        // group(1) is the word directly before the superscript run, with no whitespace in it. For
        // "Area mm²" it is "mm", which reads as a unit, so the label is kept. For "Position¹" it
        // is "Position", so the label is reported. For "kg/m²" it is "kg/m", and the slash makes
        // it a unit. When a space comes before the superscript, as in "Size ²", group(1) is empty.
        // UNIT_WORD never matches an empty string, so that case is reported.
        return superscript.matches() && !UNIT_WORD.matcher(superscript.group(1)).matches();
    }

}
