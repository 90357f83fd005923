package net.ralsania.corej.core.gen;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.DomainScan;
import net.ralsania.corej.core.expr.typed.StageAChecker;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.WildcardFilter;

import org.jspecify.annotations.Nullable;

/**
 * Published variable names with numbering markers ({@code TRTxxP}, {@code ANLzzFL}, {@code CRITy}): each lower-case
 * run of a published name is a marker standing for digits, {@code xx} and {@code zz} for two, any other for one or
 * more. A rule whose {@code Expansion} names a source is expanded into one generated rule per index the source's names
 * give its published names.
 */
public final class WildcardExpander {

    /**
     * Each lower-case run of a published name is one marker; the rest of the name is matched
     * literally. For example, TRTxxP has the single marker xx.
     */
    private static final Pattern MARKER = Pattern.compile("[a-z]+");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private WildcardExpander() {
    }

    /** A published name's pattern: matches the columns it stands for, in any letter case. */
    public record WildcardPattern(String template, Pattern regex, List<String> groupNames) {

        public WildcardPattern {
            // Copied, so the record's list cannot change after construction.
            groupNames = List.copyOf(groupNames);
        }

        /**
         * Marker name to the digits the column has in its place, in marker order; null for a column that does not
         * match.
         */
        public @Nullable Map<String, String> capture(String aColumn) {
            Matcher m = regex.matcher(aColumn);
            if (!m.matches()) {
                return null;
            }
            Map<String, String> out = new LinkedHashMap<>();
            for (String marker : groupNames) {
                // Each marker is also its group's name. A run of [a-z] letters is always a legal
                // group name.
                out.put(marker, m.group(marker));
            }
            return out;
        }
    }

    /** The pattern of a published name, null for a name without a marker, which is only a literal. */
    public static @Nullable WildcardPattern indexTemplate(String aPublishedName) {
        Matcher m = MARKER.matcher(aPublishedName);
        StringBuilder regex = new StringBuilder();
        List<String> markers = new ArrayList<>();
        int at = 0;
        while (m.find()) {
            if (m.start() > at) {
                regex.append(Pattern.quote(aPublishedName.substring(at, m.start())));
            }
            String marker = m.group();
            // A marker met again must repeat the digits it took first.
            if (markers.contains(marker)) {
                // A back-reference, so TRTxxPxx matches TRT01P01 but not TRT01P02.
                regex.append("\\k<").append(marker).append('>');
            } else {
                markers.add(marker);
                // For example, TRTxxP becomes the quoted TRT, then (?<xx>\d{2}), then the quoted
                // P. CRITy becomes the quoted CRIT, then (?<y>\d+).
                regex.append("(?<").append(marker).append('>')
                        .append("xx".equals(marker) || "zz".equals(marker) ? "\\d{2}" : "\\d+").append(')');
            }
            at = m.end();
        }
        // A name with no marker gives no pattern, even though the regex is already built.
        if (markers.isEmpty()) {
            return null;
        }
        if (at < aPublishedName.length()) {
            regex.append(Pattern.quote(aPublishedName.substring(at)));
        }
        // Case-insensitive, so a column spelled trt01p matches TRTxxP.
        return new WildcardPattern(aPublishedName, Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE),
                markers);
    }

    /**
     * The rules a rule with an {@code Expansion} generates from the names of its source ({@code aNames}): one per
     * index those names give the published names the rule reads ({@code TRTxxP} over {@code TRT01P} and
     * {@code TRT02P}: 01, then 02), each number of it within the Expansion's filter. A generated rule is the rule
     * with those names written out, in its expressions, outcome and message alike.
     */
    public static Map<GeneratedRuleInfo, Rule> expand(Rule aRule, String aRuleId, Collection<String> aNames) {
        // Insertion order is kept, so indexes, and the generated rules built from them, follow the
        // order in which names first appear in the rule.
        Set<String> templates = new LinkedHashSet<>();
        StageAChecker.roots(aRule).values().forEach(root -> collectTemplates(root, templates));
        WildcardFilter filter = aRule.getExpansion() == null ? null : aRule.getExpansion().getFilter();
        // Equal index maps merge. TRTxxP and TRTxxA over TRT01P and TRT01A both give {xx=01},
        // which makes one rule, not two.
        Set<Map<String, String>> indexes = new LinkedHashSet<>();
        for (String template : templates) {
            // Never null: collectTemplates adds only names in which MARKER finds a run.
            WildcardPattern pattern = Objects.requireNonNull(indexTemplate(template));
            for (String name : aNames) {
                Map<String, String> index = pattern.capture(name);
                if (index != null && (filter == null
                        || index.values().stream().allMatch(digits -> filter.accepts(Integer.parseInt(digits))))) {
                    indexes.add(index);
                }
            }
        }
        // Generated rules are rebuilt from the rule's source JSON, so a rule without one cannot be
        // expanded.
        String json = Objects.requireNonNull(aRule.getSource(), "a rule read from its package").toString();
        Map<GeneratedRuleInfo, Rule> out = new LinkedHashMap<>();
        for (Map<String, String> index : indexes) {
            String text = json;
            List<String> written = new ArrayList<>();
            for (String template : templates) {
                String name = MARKER.matcher(template)
                        .replaceAll(m -> Matcher.quoteReplacement(index.getOrDefault(m.group(), m.group())));
                if (!name.equals(template)) {
                    written.add(name);
                    // The lookarounds stop TRTxxP from being replaced inside a longer name such as
                    // ATRTxxPN. The whole JSON text is rewritten, including the outcome and the
                    // message.
                    text = text.replaceAll("(?<![A-Za-z0-9_])" + Pattern.quote(template) + "(?![A-Za-z0-9_])",
                            Matcher.quoteReplacement(name));
                }
            }
            try {
                Rule generated = MAPPER.readValue(text, Rule.class);
                // Each generated rule keeps the rule's own id. They are told apart only by the
                // key, for example R1 (TRT01P).
                generated.setId(aRule.getId());
                out.put(new GeneratedRuleInfo(aRuleId + " (" + String.join(", ", written) + ")",
                        RuleCategory.WILDCARD_EXPANSION), generated);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("The rule " + aRuleId + " with " + written + " cannot be read: "
                        + e.getMessage(), e);
            }
        }
        return out;
    }

    /** The published names with a marker that an expression reads: upper-case names with a lower-case run. */
    private static void collectTemplates(Expr aExpr, Set<String> aOut) {
        // Only identifier-like names that are not all lower case are collected, so a lower-case
        // name is never read as a template.
        if (aExpr instanceof Expr.Ref r && r.name().matches("[A-Za-z0-9_-]+")
                && !r.name().equals(r.name().toLowerCase(Locale.ROOT)) && MARKER.matcher(r.name()).find()) {
            aOut.add(r.name());
        }
        DomainScan.operands(aExpr).forEach(o -> collectTemplates(o, aOut));
    }
}
