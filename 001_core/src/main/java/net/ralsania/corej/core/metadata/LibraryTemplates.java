/*
 * Resolves a column name to library attributes by trying exact names, then wildcard templates,
 * then suffix stems, and tests labels against label templates. Candidates holds ordered tiers of
 * own and adsl entries plus a stem list, and caches each column's result. The search runs own
 * literals across all tiers, own templates, adsl literals, adsl templates, then stems, and stops
 * at the first hit. An ambiguous hit also stops it and yields an empty map. Resolved maps may
 * carry a label template, which matcher turns into a predicate over labels using
 * phrase-containment or fixed-text-and-gap rules.
 */
package net.ralsania.corej.core.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.gen.WildcardExpander;

import org.jspecify.annotations.Nullable;

public final class LibraryTemplates {

    /**
     * Attribute key for the label template in resolved maps; with a colon added it also prefixes
     * the per-stem keys.
     */
    public static final String LABEL_TEMPLATE_KEY = "label_template";

    /**
     * Per-stem key prefix, e.g. stemKey("*dtc") gives "label_template:*DTC".
     */
    public static final String STEM_TEMPLATE_KEY_PREFIX = LABEL_TEMPLATE_KEY + ":";

    /**
     * Gap marker in label templates; fixedTextRegex splits on it and turns each gap into free
     * text.
     */
    public static final String ANY_TEXT = "...";

    private static final String NAME = "name";

    private static final String LABEL = "label";

    /**
     * A stem entry's name starts with this, and the rest is the suffix a column must end with.
     */
    private static final String STEM_PREFIX = "*";

    private LibraryTemplates() {
        // utility class
    }

    /**
     * One library row; the compact constructor rejects a null name and keeps an insertion-ordered,
     * unmodifiable copy of the attributes, so later changes to the caller's map do not show
     * through.
     */
    public record Entry(String name, Map<String, String> attributes) {

        public Entry {
            Objects.requireNonNull(name, "name");
            attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        }
    }

    public static final class Candidates {

        /**
         * Empty candidates; every column resolves to an empty map.
         */
        public static final Candidates NONE = new Candidates(List.of(), List.of(), List.of());

        private final List<Tier> own;

        private final List<Tier> adsl;

        private final List<Entry> stems;

        /**
         * Filled by resolve through computeIfAbsent, so each column is computed once per instance.
         * The key is the column text as given, so different casings are cached separately even
         * though literal matching ignores case.
         */
        private final Map<String, Map<String, String>> resolved = new ConcurrentHashMap<>();

        public Candidates(List<Entry> aOwn, List<Entry> aAdsl, List<Entry> aStems) {
            this(new Tier[] {new Tier(aOwn)}, new Tier[] {new Tier(aAdsl)}, aStems);
        }

        private Candidates(Tier[] aOwn, Tier[] aAdsl, List<Entry> aStems) {
            this.own = List.of(aOwn);
            this.adsl = List.of(aAdsl);
            this.stems = List.copyOf(aStems);
        }

        /**
         * Tier order is priority: within each phase, an earlier tier's result wins over later
         * ones.
         */
        public static Candidates ofTiers(
                List<List<Entry>> aOwnTiers, List<List<Entry>> aAdslTiers, List<Entry> aStems) {
            return new Candidates(tiersOf(aOwnTiers), tiersOf(aAdslTiers), aStems);
        }

        private static Tier[] tiersOf(List<List<Entry>> aTiers) {
            return aTiers.stream().map(Tier::new).toArray(Tier[]::new);
        }
    }

    /**
     * Keeps a tier's entries for literal lookup and, built once, one template per distinct name
     * that indexTemplate accepts.
     */
    private static final class Tier {

        private final List<Entry> entries;

        private final List<Template> templates;

        @SuppressWarnings("NullAway")
        Tier(List<Entry> aEntries) {
            this.entries = List.copyOf(aEntries);
            Map<String, Template> byName = new LinkedHashMap<>();
            for (Entry entry : entries) {
                // The first entry of a name supplies the template. A later entry with the same
                // name whose whitespace-collapsed label differs marks that template conflicting,
                // and template then reports any capture by it as ambiguous.
                Template seen = byName.get(entry.name());
                if (seen == null) {
                    WildcardExpander.WildcardPattern pattern = WildcardExpander.indexTemplate(entry.name());
                    // Names that indexTemplate rejects get no template and can only match as
                    // literals.
                    if (pattern != null) {
                        byName.put(entry.name(), new Template(entry, pattern, false));
                    }
                } else if (!seen.conflicting() && !LibraryTemplates.sameLabel(seen.entry(), entry)) {
                    byName.put(entry.name(), new Template(seen.entry(), seen.pattern(), true));
                }
            }
            this.templates = List.copyOf(byName.values());
        }
    }

    private record Template(
            Entry entry, WildcardExpander.WildcardPattern pattern, boolean conflicting) {}

    /**
     * A null or empty column gives an empty map without touching the cache. Every path returns an
     * unmodifiable map, which is shared with later calls for the same column.
     */
    public static Map<String, String> resolve(@Nullable String aColumn, Candidates aCandidates) {
        if (aColumn != null && !aColumn.isEmpty()) {
            return aCandidates.resolved.computeIfAbsent(aColumn, c -> resolveUncached(c, aCandidates));
        }
        return Map.of();
    }

    /**
     * Only NONE moves the search on to the next phase. AMBIGUOUS is a separate instance, so an
     * ambiguous literal or template ends the search with its empty map rather than falling back.
     */
    private static Map<String, String> resolveUncached(String aColumn, Candidates aCandidates) {
        Hit hit = firstLiteral(aColumn, aCandidates.own);
        if (hit == Hit.NONE) {
            hit = firstTemplate(aColumn, aCandidates.own);
        }
        if (hit == Hit.NONE) {
            hit = firstLiteral(aColumn, aCandidates.adsl);
        }
        if (hit == Hit.NONE) {
            hit = firstTemplate(aColumn, aCandidates.adsl);
        }
        if (hit == Hit.NONE) {
            return stem(aColumn, aCandidates.stems);
        }
        return hit.attributes;
    }

    /**
     * Returns the first tier's non-NONE result, so an ambiguity in an earlier tier hides a clean
     * match in a later one.
     */
    private static Hit firstLiteral(String aColumn, List<Tier> aChain) {
        for (Tier tier : aChain) {
            Hit hit = literal(aColumn, tier);
            if (hit != Hit.NONE) {
                return hit;
            }
        }
        return Hit.NONE;
    }

    private static Hit firstTemplate(String aColumn, List<Tier> aChain) {
        for (Tier tier : aChain) {
            Hit hit = template(aColumn, tier);
            if (hit != Hit.NONE) {
                return hit;
            }
        }
        return Hit.NONE;
    }

    public static boolean matches(String aLabel, String aTemplate) {
        return matcher(aTemplate).test(aLabel);
    }

    /**
     * Both template and label have "Imput." rewritten to "Imputation" first. If the template has
     * non-blank brace phrases, a label matches when it contains every phrase in any order, and the
     * text outside the braces is ignored. For example, "{Date} {Start}" matches "Start Date of
     * Visit". Otherwise the template becomes an anchored regex of fixed text and gaps.
     */
    public static Predicate<String> matcher(String aTemplate) {
        String template = normaliseImputation(aTemplate);
        List<String> phrases = bracePhrases(template);
        if (!phrases.isEmpty()) {
            return label -> {
                String normalised = normaliseImputation(label);
                return phrases.stream().allMatch(normalised::contains);
            };
        }
        Pattern regex = fixedTextRegex(template);
        return label -> regex.matcher(normaliseImputation(label)).matches();
    }

    /**
     * Remembers only the latest template and its predicate: repeated calls with the same template
     * reuse it, and any change recompiles.
     */
    public static final class TemplateMatcher {

        @Nullable
        private String lastTemplate;

        @Nullable
        private Predicate<String> lastMatcher;

        public boolean matches(String aLabel, String aTemplate) {
            Predicate<String> current = lastMatcher;
            if (current == null || !aTemplate.equals(lastTemplate)) {
                current = LibraryTemplates.matcher(aTemplate);
                lastMatcher = current;
                lastTemplate = aTemplate;
            }
            return current.test(aLabel);
        }
    }

    private static final Pattern BRACE_PHRASE = Pattern.compile("\\{([^}]*)\\}");

    private static final String IMPUT_ABBREVIATION = "Imput.";

    private static final String IMPUTATION = "Imputation";

    /**
     * A plain text replace, so every occurrence is rewritten, including inside longer words.
     */
    static String normaliseImputation(String aText) {
        return aText.replace(IMPUT_ABBREVIATION, IMPUTATION);
    }

    /**
     * Phrases are stripped, and blank ones are dropped, so a template whose braces are all blank
     * falls back to fixed-text matching.
     */
    static List<String> bracePhrases(String aTemplate) {
        List<String> out = new ArrayList<>();
        Matcher m = BRACE_PHRASE.matcher(aTemplate);
        while (m.find()) {
            String phrase = m.group(1).strip();
            if (!phrase.isEmpty()) {
                out.add(phrase);
            }
        }
        return out;
    }

    /**
     * The split uses limit -1, so a leading or trailing gap survives as an empty part. Whitespace
     * next to each gap is stripped and fixed parts are quoted. For example, "Date of ... Visit"
     * matches "Date of Visit" and "Date of First Visit" but not "Date of FirstVisit". A template
     * without the marker matches only itself, and "..." alone matches anything.
     */
    static Pattern fixedTextRegex(String aTemplate) {
        String[] fixed = aTemplate.split(Pattern.quote(ANY_TEXT), -1);
        StringBuilder regex = new StringBuilder("^");
        String previous = "";
        for (int i = 0; i < fixed.length; i++) {
            String part = fixed[i];
            if (i > 0) {
                part = part.stripLeading();
            }
            if (i < fixed.length - 1) {
                part = part.stripTrailing();
            }
            if (i > 0) {
                regex.append(freeText(previous, part));
            }
            if (!part.isEmpty()) {
                regex.append(Pattern.quote(part));
            }
            previous = part;
        }
        // DOTALL lets gaps span line breaks.
        return Pattern.compile(regex.append('$').toString(), Pattern.DOTALL);
    }

    /**
     * Keeps a fixed part that ends or starts with an ASCII letter or digit from touching another
     * word. If both neighbours are alphanumeric, the gap needs at least one separator, and it
     * starts and ends with one. If only one is, the gap is either empty or has a separator on that
     * side. Otherwise it is plain .*.
     */
    private static String freeText(String aBefore, String aAfter) {
        boolean left = !aBefore.isEmpty() && isAsciiAlnum(aBefore.charAt(aBefore.length() - 1));
        boolean right = !aAfter.isEmpty() && isAsciiAlnum(aAfter.charAt(0));
        if (left && right) {
            return "[^\\p{Alnum}](?:.*[^\\p{Alnum}])?";
        }
        if (left) {
            return "(?:[^\\p{Alnum}].*)?";
        }
        if (right) {
            return "(?:.*[^\\p{Alnum}])?";
        }
        return ".*";
    }

    /**
     * ASCII only, in line with \p{Alnum}, which Java treats as ASCII unless Unicode classes are
     * enabled.
     */
    private static boolean isAsciiAlnum(char aChar) {
        return aChar < 0x80 && Character.isLetterOrDigit(aChar);
    }

    static List<String> markersOf(String aPublishedName) {
        WildcardExpander.WildcardPattern pattern = WildcardExpander.indexTemplate(aPublishedName);
        return pattern == null ? List.of() : pattern.groupNames();
    }

    /**
     * Names with a y or zz marker get a trailing gap added to their label template.
     */
    static boolean allowsDescriptiveTail(String aPublishedName) {
        List<String> markers = markersOf(aPublishedName);
        return markers.contains("y") || markers.contains("zz");
    }

    /**
     * NONE and AMBIGUOUS both hold empty maps and are told apart only by identity.
     */
    private static final class Hit {

        static final Hit NONE = new Hit(Map.of());

        static final Hit AMBIGUOUS = new Hit(Map.of());

        private final Map<String, String> attributes;

        Hit(Map<String, String> aAttributes) {
            this.attributes = aAttributes;
        }
    }

    /**
     * Names match case-insensitively within one tier. A second match with a different collapsed
     * label is ambiguous, while same-label duplicates resolve to the first. The label becomes the
     * label template only when it has no brace and the name has no markers.
     */
    @SuppressWarnings("NullAway")
    private static Hit literal(String aColumn, Tier aTier) {
        Entry first = null;
        for (Entry entry : aTier.entries) {
            if (entry.name().equalsIgnoreCase(aColumn)) {
                if (first == null) {
                    first = entry;
                } else if (!sameLabel(first, entry)) {
                    return Hit.AMBIGUOUS;
                }
            }
        }
        if (first == null) {
            return Hit.NONE;
        }
        Map<String, String> out = withName(first);
        String label = first.attributes().get(LABEL);
        if (label != null && !hasPhrase(label) && markersOf(first.name()).isEmpty()) {
            out.put(LABEL_TEMPLATE_KEY, label);
        }
        return new Hit(Collections.unmodifiableMap(out));
    }

    @SuppressWarnings("NullAway")
    private static Hit template(String aColumn, Tier aTier) {
        Template match = null;
        Map<String, String> captured = null;
        for (Template candidate : aTier.templates) {
            Map<String, String> markers = candidate.pattern().capture(aColumn);
            if (markers == null) {
                continue;
            }
            if (match != null) {
                return Hit.AMBIGUOUS;
            }
            match = candidate;
            captured = markers;
        }
        if (match == null || captured == null) {
            return Hit.NONE;
        }
        if (match.conflicting()) {
            return Hit.AMBIGUOUS;
        }
        Map<String, String> out = withName(match.entry());
        String label = match.entry().attributes().get(LABEL);
        if (label != null) {
            String substituted = substituteMarkers(label, captured);
            // A substituted label that still has a brace is dropped from the label attribute but
            // kept as the label template, where matcher treats its braces as required phrases.
            if (hasPhrase(substituted)) {
                out.remove(LABEL);
            } else {
                out.put(LABEL, substituted);
            }
            String template = substituted;
            if (allowsDescriptiveTail(match.entry().name()) && !substituted.endsWith(ANY_TEXT)) {
                template = substituted + " " + ANY_TEXT;
            }
            out.put(LABEL_TEMPLATE_KEY, template);
        }
        return new Hit(Collections.unmodifiableMap(out));
    }

    /**
     * Labels are compared after stripping and collapsing whitespace runs to one space; two missing
     * labels count as equal.
     */
    private static boolean sameLabel(Entry aFirst, Entry aSecond) {
        return Objects.equals(
                collapseWhitespace(aFirst.attributes().get(LABEL)),
                collapseWhitespace(aSecond.attributes().get(LABEL)));
    }

    private static @Nullable String collapseWhitespace(@Nullable String aLabel) {
        return aLabel == null ? null : WHITESPACE_RUN.matcher(aLabel.strip()).replaceAll(" ");
    }

    @SuppressWarnings("NullAway")
    private static final Pattern WHITESPACE_RUN = Pattern.compile("\\s+");

    @SuppressWarnings("NullAway")
    private static Map<String, String> stem(String aColumn, List<Entry> aStems) {
        String upper = aColumn.toUpperCase(Locale.ROOT);
        Entry best = null;
        Map<String, String> byStem = new LinkedHashMap<>();
        for (Entry entry : aStems) {
            String name = entry.name();
            if (name.startsWith(STEM_PREFIX) && name.length() >= 2) {
                String suffix = name.substring(1).toUpperCase(Locale.ROOT);
                if (upper.length() > suffix.length() && upper.endsWith(suffix)) {
                    if (best == null || suffix.length() > best.name().length() - 1) {
                        best = entry;
                    }
                    String label = entry.attributes().get(LABEL);
                    if (label != null) {
                        byStem.putIfAbsent(stemKey(name), label);
                    }
                }
            }
        }
        if (best == null) {
            return Map.of();
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put(NAME, best.name());
        String label = best.attributes().get(LABEL);
        if (label != null) {
            out.put(LABEL_TEMPLATE_KEY, label);
        }
        out.putAll(byStem);
        return Collections.unmodifiableMap(out);
    }

    public static String stemKey(String aStem) {
        return STEM_TEMPLATE_KEY_PREFIX + aStem.toUpperCase(Locale.ROOT);
    }

    /**
     * Each captured marker is replaced as a whole word, one not touching an ASCII letter, so "xx"
     * in "Visit xx" is replaced but "xxx" is left alone. Values are inserted literally.
     * Replacements run in capture order, so text inserted for one marker is searched again by
     * later markers.
     */
    static String substituteMarkers(String aLabel, Map<String, String> aCaptured) {
        String out = aLabel;
        for (Map.Entry<String, String> e : aCaptured.entrySet()) {
            Pattern marker = MARKER_WORDS.get(e.getKey());
            if (marker == null) {
                marker = markerWord(e.getKey());
            }
            out = marker.matcher(out).replaceAll(Matcher.quoteReplacement(e.getValue()));
        }
        return out;
    }

    private static Pattern markerWord(String aMarker) {
        return Pattern.compile("(?<![A-Za-z])" + Pattern.quote(aMarker) + "(?![A-Za-z])");
    }

    /**
     * Precompiled patterns for these marker names; other names are compiled on each call.
     */
    private static final Map<String, Pattern> MARKER_WORDS = Map.of(
            "xx", markerWord("xx"),
            "zz", markerWord("zz"),
            "y", markerWord("y"),
            "w", markerWord("w"));

    private static boolean hasPhrase(String aLabel) {
        return aLabel.indexOf('{') >= 0;
    }

    /**
     * The entry's own name overrides any name attribute in the copy.
     */
    private static Map<String, String> withName(Entry aEntry) {
        Map<String, String> out = new LinkedHashMap<>(aEntry.attributes());
        out.put(NAME, aEntry.name());
        return out;
    }

    @SuppressWarnings("NullAway")
    public static List<Entry> entriesOf(Map<String, Map<String, String>> aRowsByKey) {
        List<Entry> out = new ArrayList<>(aRowsByKey.size());
        for (Map.Entry<String, Map<String, String>> e : aRowsByKey.entrySet()) {
            Map<String, String> attributes = e.getValue();
            String name = attributes.get(NAME);
            out.add(new Entry(name != null && !name.isEmpty() ? name : e.getKey(), attributes));
        }
        return out;
    }

    /**
     * Keeps stem-prefixed entries and drops later ones whose name equals an earlier one ignoring
     * case.
     */
    public static List<Entry> stemsOf(List<Entry> aEntries) {
        Map<String, Entry> byName = new LinkedHashMap<>();
        for (Entry entry : aEntries) {
            if (entry.name().startsWith(STEM_PREFIX)) {
                byName.putIfAbsent(entry.name().toUpperCase(Locale.ROOT), entry);
            }
        }
        return List.copyOf(byName.values());
    }
}
