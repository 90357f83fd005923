package net.ralsania.corej.core.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Interprets a CDISC <em>usageRestrictions</em> string and, as important as the
 * special forms, recognises when it <em>can't</em> be interpreted, so the caller
 * can disclose it instead of silently treating a restriction as no restriction.
 */
public final class UsageRestrictions {

    /** The forms a usage-restriction string can take. */
    public enum Form {
        NONE,
        DOMAINS_ONLY,
        NOT_IN_DOMAINS,
        NOT_IN_CLASS,
        TRIAL_TYPE,
        IG_ONLY,
        /** A non-empty string none of the known forms parsed — disclosed rather than guessed. */
        UNPARSEABLE
    }

    private static final System.Logger LOGGER = System.getLogger(UsageRestrictions.class.getName());

    /**
     * Unparseable strings already reported, keyed by the raw string — so each distinct
     * string is reported once, not once per artefact.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /** Two-letter domain codes, comma and/or "and" separated — a grammar, not a whitelist. */
    private static final String DOMAIN = "[A-Za-z]{2}";
    /**
     * Accepts "AE", "AE, CM", "AE, CM and EX" and "AE, CM, and EX"; an "and" is only allowed
     * before the last code.
     */
    private static final String DOMAIN_LIST = DOMAIN + "(?:\\s*,\\s*" + DOMAIN + ")*(?:\\s*,?\\s*and\\s+" + DOMAIN + ")?";
    private static final Pattern DOMAINS_ONLY =
            Pattern.compile("(?i)^(" + DOMAIN_LIST + ")\\s+domains?\\s+only$");
    /**
     * Only the captured list after "domains:" is kept; the class named in the prefix is not
     * recorded.
     */
    private static final Pattern ONLY_IN_LISTED = Pattern.compile(
            "(?i)^only in (?:findings|events|interventions) class [a-z -]*domains:\\s*("
                    + DOMAIN_LIST + ")$");
    private static final Pattern NOT_IN_DOMAINS =
            Pattern.compile("(?i)^not in (" + DOMAIN_LIST + ")\\s+domains?$");
    /**
     * Checked after NOT_IN_DOMAINS, so a plain "not in XX domain" never reaches this pattern;
     * group 2, the use-case domain, is matched but unused.
     */
    private static final Pattern NOT_IN_DOMAINS_USE_CASE =
            Pattern.compile("(?i)^not in (" + DOMAIN_LIST + "),?\\s+and\\s+.+\\s+use case of ("
                    + DOMAIN + ")$");
    private static final Pattern NOT_IN_CLASS =
            Pattern.compile("(?i)^not in (findings|events|interventions) class domains$");
    private static final Pattern TRIAL_TYPE =
            Pattern.compile("(?i)^not in (?:human clinical|nonclinical) trials$");
    /**
     * Matches a single word followed by " ig only", such as "SDTM IG only"; anything with more
     * words falls through to UNPARSEABLE.
     */
    private static final Pattern IG_ONLY = Pattern.compile("(?i)^[a-z]+ ig only$");
    private static final Pattern SEMICOLON = Pattern.compile(";");
    /**
     * The \b word boundaries stop the "and" splitter from cutting inside a longer word, though
     * two-letter codes could never contain it anyway.
     */
    private static final Pattern SPLIT_LIST = Pattern.compile("(?i)\\s*(?:,|\\band\\b)\\s*");

    /** Parsed result per distinct string. */
    private static final Map<String, UsageRestrictions> CACHE = new ConcurrentHashMap<>();

    /**
     * Upper bound on {@link #CACHE}, so a corrupt or adversarial catalogue cannot grow the
     * cache without limit. Beyond it a string is simply parsed afresh each time.
     */
    static final int CACHE_LIMIT = 512;

    /** Test-only: drop the parse memoisation, so the size bound can be exercised deterministically. */
    static void resetForTesting() {
        CACHE.clear();
    }

    private static final UsageRestrictions UNRESTRICTED =
            new UsageRestrictions(List.of(Form.NONE), Set.of(), Set.of(), Set.of());

    private final List<Form> forms;
    private final Set<String> onlyDomains;
    private final Set<String> notDomains;
    private final Set<String> notClasses;

    private UsageRestrictions(List<Form> aForms, Set<String> aOnlyDomains, Set<String> aNotDomains,
            Set<String> aNotClasses) {
        forms = List.copyOf(aForms);
        // Unmodifiable after construction — the caches hand the same instance to every caller,
        // so it must not be mutated behind their backs.
        onlyDomains = Collections.unmodifiableSet(new LinkedHashSet<>(aOnlyDomains));
        notDomains = Collections.unmodifiableSet(new LinkedHashSet<>(aNotDomains));
        notClasses = Collections.unmodifiableSet(new LinkedHashSet<>(aNotClasses));
    }

    public static UsageRestrictions parse(@Nullable String aText) {
        // Blank and "none" strings short-circuit before the cache, so they never take a cache slot
        // and all share the one UNRESTRICTED instance.
        if (aText == null || aText.isBlank() || "none".equalsIgnoreCase(aText.strip())) {
            return UNRESTRICTED;
        }
        // The cache is keyed by the raw, unstripped text, so "AE domain only" and " AE domain
        // only" are separate entries.
        var cached = CACHE.get(aText);
        if (cached != null) {
            return cached;
        }
        var parsed = parseUncached(aText);
        // putIfAbsent keeps the first instance on a race, and the bound stops a corrupt or
        // adversarial catalogue from growing the cache without limit.
        if (CACHE.size() < CACHE_LIMIT) {
            CACHE.putIfAbsent(aText, parsed);
        }
        return parsed;
    }

    private static UsageRestrictions parseUncached(String aText) {
        List<Form> forms = new ArrayList<>();
        Set<String> only = new LinkedHashSet<>();
        Set<String> not = new LinkedHashSet<>();
        Set<String> notClasses = new LinkedHashSet<>();
        // Limit -1 keeps trailing empty pieces, which are then skipped as empty clauses, so "AE
        // domain only;" parses the same as without the semicolon.
        for (String rawClause : SEMICOLON.split(aText, -1)) {
            String clause = rawClause.strip();
            if (!clause.isEmpty()) {
                parseClause(aText, clause, forms, only, not, notClasses);
            }
        }
        // A string made only of semicolons and spaces yields no clause and ends up as NONE, not
        // UNPARSEABLE.
        if (forms.isEmpty()) {
            forms.add(Form.NONE);
        }
        return new UsageRestrictions(forms, only, not, notClasses);
    }

    /**
     * Patterns are tried in a fixed order and the first match wins, so each clause adds exactly
     * one Form; a string with several clauses can therefore hold several forms together.
     */
    private static void parseClause(String aText, String aClause, List<Form> aForms,
            Set<String> aOnly, Set<String> aNot, Set<String> aNotClasses) {
        var domainsOnly = DOMAINS_ONLY.matcher(aClause);
        if (domainsOnly.matches()) {
            aForms.add(Form.DOMAINS_ONLY);
            aOnly.addAll(domains(domainsOnly.group(1)));
            return;
        }
        var onlyInListed = ONLY_IN_LISTED.matcher(aClause);
        if (onlyInListed.matches()) {
            aForms.add(Form.DOMAINS_ONLY);
            aOnly.addAll(domains(onlyInListed.group(1)));
            return;
        }
        var notInDomains = NOT_IN_DOMAINS.matcher(aClause);
        if (notInDomains.matches()) {
            aForms.add(Form.NOT_IN_DOMAINS);
            aNot.addAll(domains(notInDomains.group(1)));
            return;
        }
        var notInUseCase = NOT_IN_DOMAINS_USE_CASE.matcher(aClause);
        if (notInUseCase.matches()) {
            // Only the listed domains are excluded; the use case's domain is not recorded.
            aForms.add(Form.NOT_IN_DOMAINS);
            aNot.addAll(domains(notInUseCase.group(1)));
            return;
        }
        var notInClass = NOT_IN_CLASS.matcher(aClause);
        if (notInClass.matches()) {
            aForms.add(Form.NOT_IN_CLASS);
            // Stored in upper case so allowsDomain can compare against an upper-cased class name.
            aNotClasses.add(notInClass.group(1).toUpperCase(Locale.ROOT));
            return;
        }
        if (TRIAL_TYPE.matcher(aClause).matches()) {
            aForms.add(Form.TRIAL_TYPE);
            return;
        }
        if (IG_ONLY.matcher(aClause).matches()) {
            aForms.add(Form.IG_ONLY);
            return;
        }
        aForms.add(Form.UNPARSEABLE);
        // REPORTED is never cleared, even by resetForTesting, so each distinct raw string logs a
        // warning once per JVM however many times it is parsed.
        if (REPORTED.add(aText)) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "usageRestrictions text not understood, restricting nothing: ''{0}'' (clause ''{1}'') - add its form to UsageRestrictions",
                    aText, aClause);
        }
    }

    private static List<String> domains(String aList) {
        List<String> out = new ArrayList<>();
        // A blank piece comes from adjacent separators, as in "AE, and CM" splitting at both ","
        // and "and"; it is dropped here.
        for (String d : SPLIT_LIST.split(aList, -1)) {
            if (!d.isBlank()) {
                out.add(d.strip().toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    /**
     * Would this artefact allow a standard use of the given domain, reaching it through
     * the given class (null when no class is in play)? Known forms are enforced; the
     * trial-type and IG-only forms do not block here, and an unparseable string
     * restricts nothing.
     */
    public boolean allowsDomain(String aDomain, @Nullable String aClassNameNorm) {
        String domain = aDomain.toUpperCase(Locale.ROOT);
        // An empty onlyDomains means no whitelist at all; once any DOMAINS_ONLY clause has
        // matched, every domain outside its list is refused.
        if (!onlyDomains.isEmpty() && !onlyDomains.contains(domain)) {
            return false;
        }
        if (notDomains.contains(domain)) {
            return false;
        }
        if (aClassNameNorm != null) {
            String walked = aClassNameNorm.toUpperCase(Locale.ROOT);
            for (String excluded : notClasses) {
                // A class matches exactly or by word prefix: "FINDINGS" excludes "FINDINGS ABOUT"
                // but not "FINDINGSX".
                if (walked.equals(excluded) || walked.startsWith(excluded + " ")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether this restriction couldn't be interpreted at all — it restricts nothing
     * (see {@link #allowsDomain}), but the caller knows it didn't understand it, so a use
     * it governs can be disclosed.
     */
    public boolean isUnparseable() {
        // Any single unparsed clause flags the whole string, even when other clauses were
        // understood and are enforced.
        return forms.contains(Form.UNPARSEABLE);
    }

    public List<Form> forms() {
        return forms;
    }

    public Set<String> onlyDomains() {
        return onlyDomains;
    }

    public Set<String> notDomains() {
        return notDomains;
    }

    public Set<String> notClasses() {
        return notClasses;
    }
}
