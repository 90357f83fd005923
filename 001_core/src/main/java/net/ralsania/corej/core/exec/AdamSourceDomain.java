package net.ralsania.corej.core.exec;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

public final class AdamSourceDomain {

    /**
     * The suffixes feed the EVIDENCE alternation, so adding one here also widens what domainsOf
     * counts as evidence.
     */
    static final List<String> EVIDENCE_SUFFIXES = List.of("SEQ", "TERM", "TRT");

    /**
     * Matches a whole column name of two letters plus a suffix, in any case; AESEQ or aeterm
     * match, AESEQX does not.
     */
    private static final Pattern EVIDENCE =
            Pattern.compile("^([A-Z]{2})(" + String.join("|", EVIDENCE_SUFFIXES) + ")$", Pattern.CASE_INSENSITIVE);

    /**
     * Only the leading token counts: a description "AE.AETERM ..." yields AE, while leading spaces
     * are allowed and a lone "AE." without a variable character is not.
     */
    private static final Pattern SOURCE_TOKEN = Pattern.compile("^\\s*([A-Z]{2})\\.\\S");
    private static final String PLACEHOLDER = "XX";
    private static final String SRCDOM = "SRCDOM";

    public static final String EVENTS = "EVENTS"; // Events General Observation Class
    public static final String INTERVENTIONS = "INTERVENTIONS"; // Interventions General Observation Class

    private AdamSourceDomain() {
        // Utility class
    }

    /** The distinct source domains a table carries, with the evidence suffixes seen per domain. */
    public record SourceDomains(SortedSet<String> domains, boolean multi, Map<String, SortedSet<String>> evidence) {

        /**
         * Copies and wraps both collections, so later changes to the caller's sets or map never
         * reach the record.
         */
        public SourceDomains {
            domains = Collections.unmodifiableSortedSet(new TreeSet<>(domains));
            var copy = new TreeMap<String, SortedSet<String>>();
            evidence.forEach((d, e) -> copy.put(d, Collections.unmodifiableSortedSet(new TreeSet<>(e))));
            evidence = Collections.unmodifiableMap(copy);
        }
    }

    /** Derives the source-domain signal of a table's metadata. */
    public static SourceDomains domainsOf(IDataTable aTable) {
        var evidence = new TreeMap<String, SortedSet<String>>();
        var seqPrefixes = new TreeSet<String>();
        var srcdom = false;
        // Null column names are skipped, and a SRCDOM column marks the table as multi-domain
        // regardless of other evidence.
        for (var column : AdamStructureContext.columnNamesOf(aTable.getMetaData())) {
            if (column == null) {
                continue;
            }
            if (SRCDOM.equalsIgnoreCase(column)) {
                srcdom = true;
                continue;
            }
            var m = EVIDENCE.matcher(column);
            if (m.matches()) {
                var domain = m.group(1).toUpperCase(Locale.ROOT);
                var suffix = m.group(2).toUpperCase(Locale.ROOT);
                evidence.computeIfAbsent(domain, d -> new TreeSet<>()).add(suffix);
                if ("SEQ".equals(suffix)) {
                    seqPrefixes.add(domain);
                }
            }
        }
        // Exactly one --SEQ prefix and no SRCDOM scopes the table to that domain alone, dropping
        // evidence from other prefixes; AESEQ with CMTRT gives only AE.
        if (seqPrefixes.size() == 1 && !srcdom) {
            var domain = seqPrefixes.first();
            return new SourceDomains(
                    new TreeSet<>(Set.of(domain)), false, Map.of(domain, evidence.get(domain)));
        }
        var domains = new TreeSet<>(evidence.keySet());
        // Without that case, two SEQ prefixes, SRCDOM, or evidence for more than one domain marks
        // the table multi; no evidence at all gives an empty, non-multi result.
        var multi = seqPrefixes.size() >= 2 || srcdom || domains.size() > 1;
        return new SourceDomains(domains, multi, evidence);
    }

    /**
     * The single source domain a table is scoped to, when it carries exactly one, and {@code null} otherwise (a
     * table with no source domain, or one carrying several).
     */
    public static @Nullable String singleDomainOf(SourceDomains aDomains) {
        // A multi result yields null even when it names exactly one domain, as with SRCDOM plus
        // AESEQ.
        return aDomains.multi() || aDomains.domains().size() != 1 ? null : aDomains.domains().first();
    }

    /**
     * The observation class of a source domain: {@code INTERVENTIONS} when it carries {@code --TRT} but not
     * {@code --TERM}, {@code EVENTS} when it carries {@code --TERM} but not {@code --TRT}, and {@code null} otherwise.
     */
    public static @Nullable String observationClassOf(SourceDomains aDomains, String aDomain) {
        var suffixes = aDomains.evidence().get(aDomain);
        if (suffixes == null) {
            return null;
        }
        var trt = suffixes.contains("TRT");
        var term = suffixes.contains("TERM");
        // Carrying both TRT and TERM, or neither, leaves the class unknown.
        return trt && !term
                ? INTERVENTIONS
                : term && !trt ? EVENTS : null;
    }

    /**
     * {@code --TERM} does not apply to the interventions class, {@code --TRT} not to the events class; every
     * template applies when the class is unknown.
     */
    public static boolean topicTemplateApplies(String aTemplate, @Nullable String aObservationClass) {
        if (aObservationClass == null) {
            return true;
        }
        // Template matching ignores case; any template other than --TERM or --TRT always applies.
        return "--TERM".equalsIgnoreCase(aTemplate)
                ? !INTERVENTIONS.equals(aObservationClass)
                : !"--TRT".equalsIgnoreCase(aTemplate) || !EVENTS.equals(aObservationClass);
    }

    /** Whether {@code aDomains} carries source domains that do not include {@code aCarried}. */
    public static boolean carriesAnotherDomain(SourceDomains aDomains, String aCarried) {
        // A table with no source domains never counts as carrying another one.
        return !aDomains.domains().isEmpty() && !aDomains.domains().contains(aCarried);
    }

    /**
     * The domain named by the description's leading {@code <dom>.<var>} token when the published name starts with
     * it, and {@code null} otherwise, for the {@code XX} placeholder, or without a description.
     */
    public static @Nullable String carriedDomainOf(String aPublishedName, @Nullable String aDescription) {
        if (aDescription == null) {
            return null;
        }
        var m = SOURCE_TOKEN.matcher(aDescription);
        if (!m.find()) {
            return null;
        }
        var domain = m.group(1);
        // The published name is upper-cased but the token is not, so a lower-case token in the
        // description never matches.
        return !PLACEHOLDER.equals(domain) && aPublishedName.toUpperCase(Locale.ROOT).startsWith(domain)
                ? domain
                : null;
    }
}
