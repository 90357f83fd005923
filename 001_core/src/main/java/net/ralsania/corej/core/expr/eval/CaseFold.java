package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.corej.core.exec.ListValueGuard;
import net.ralsania.corej.core.exec.Minus;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Case-folding helpers for case-insensitive comparisons, containment and membership. Characters
 * below a per-direction limit are folded with a cheap ASCII mapping; as soon as a character at or
 * above the limit appears, the full {@link Locale#ROOT} case mapping decides.
 */
public final class CaseFold {

    /**
     * The first character (U+00B5, whose upper case is U+039C) from which upper-casing can no
     * longer be handled by the ASCII fast path.
     */
    static final char UPPER_FAST_LIMIT = '\u00B5';

    /** The first character (U+00C0) from which lower-casing can no longer be handled by the ASCII fast path. */
    static final char LOWER_FAST_LIMIT = '\u00C0';

    /** The name of the parameter that selects case-sensitive matching. */
    public static final String CASE_SENSITIVE_PARAMETER = "case_sensitive";

    private CaseFold() {}

    /** The full case mapping: upper case when {@code upper}, lower case otherwise. */
    static String fold(String s, boolean upper) {
        return upper ? s.toUpperCase(Locale.ROOT) : s.toLowerCase(Locale.ROOT);
    }

    // Distance between an ASCII lower-case letter and its upper-case counterpart.
    private static final int CASE_OFFSET = 'a' - 'A';

    /** The ASCII-only case mapping of one character; non-letters pass through unchanged. */
    static char foldChar(char c, boolean upper) {
        if (upper) {
            return (c >= 'a' && c <= 'z') ? (char) (c - CASE_OFFSET) : c;
        }
        return (c >= 'A' && c <= 'Z') ? (char) (c + CASE_OFFSET) : c;
    }

    private static char limit(boolean upper) {
        return upper ? UPPER_FAST_LIMIT : LOWER_FAST_LIMIT;
    }

    /** Equality of two strings after folding both in the given direction. */
    public static boolean equalsFolded(String a, String b, boolean upper) {
        char limit = limit(upper);
        int n = a.length();
        int m = b.length();
        int k = Math.min(n, m);
        for (int i = 0; i < k; i++) {
            char x = a.charAt(i);
            char y = b.charAt(i);
            // Either side at or above the limit leaves the ASCII comparison, because the mapping
            // of that character may equal a different character on the other side.
            if (x >= limit || y >= limit) {
                // From the first character outside the fast path, the full mapping decides for the
                // whole strings, since it may change lengths (e.g. "ſ" vs "S").
                return fold(a, upper).equals(fold(b, upper));
            }
            if (foldChar(x, upper) != foldChar(y, upper)) {
                return false;
            }
        }
        // All compared characters matched, so only equal lengths make the strings equal.
        return n == m;
    }

    /**
     * Equality where {@code raw} is folded in the given direction and {@code written} is already
     * in folded form. A character outside the fast path hands the whole raw text to the full case
     * mapping.
     */
    public static boolean foldedEquals(String raw, String written, boolean upper) {
        char limit = limit(upper);
        int n = raw.length();
        int m = written.length();
        for (int i = 0; i < n; i++) {
            char c = raw.charAt(i);
            if (c >= limit) {
                return fold(raw, upper).equals(written);
            }
            // The check against m stops reading past the end of written when raw is longer.
            if (i == m || foldChar(c, upper) != written.charAt(i)) {
                return false;
            }
        }
        return n == m;
    }

    // Whether every character of s can be upper-cased by the ASCII fast path.
    private static boolean belowUpperLimit(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= UPPER_FAST_LIMIT) {
                return false;
            }
        }
        return true;
    }

    private static boolean regionUpperEquals(String s, int offset, String t) {
        // Compares t with the region of s starting at offset without allocating a substring.
        for (int j = 0; j < t.length(); j++) {
            if (foldChar(s.charAt(offset + j), true) != foldChar(t.charAt(j), true)) {
                return false;
            }
        }
        return true;
    }

    /** Case-insensitive containment. */
    public static boolean contains(String s, String needle) {
        if (belowUpperLimit(s) && belowUpperLimit(needle)) {
            // With no characters above the limit, folding keeps length, so a region scan at each
            // offset is exact; a needle longer than s makes the bound negative and the loop never
            // runs.
            for (int i = 0; i <= s.length() - needle.length(); i++) {
                if (regionUpperEquals(s, i, needle)) {
                    return true;
                }
            }
            return false;
        }
        // A per-position region scan would miss characters whose full mapping differs in length
        // (e.g. "ſ" vs "S"), so the whole strings are folded.
        return fold(s, true).contains(fold(needle, true));
    }

    /** Case-insensitive prefix test. */
    public static boolean startsWith(String s, String prefix) {
        if (belowUpperLimit(s) && belowUpperLimit(prefix)) {
            return prefix.length() <= s.length() && regionUpperEquals(s, 0, prefix);
        }
        return fold(s, true).startsWith(fold(prefix, true));
    }

    /** Case-insensitive suffix test. */
    public static boolean endsWith(String s, String suffix) {
        if (belowUpperLimit(s) && belowUpperLimit(suffix)) {
            return suffix.length() <= s.length() && regionUpperEquals(s, s.length() - suffix.length(), suffix);
        }
        return fold(s, true).endsWith(fold(suffix, true));
    }

    /**
     * The {@code case_sensitive} flag. Matching is case-insensitive only when the flag is an
     * explicit {@code false}; an absent flag means case-sensitive, and a present non-boolean
     * value is an argument error.
     */
    public static boolean caseSensitive(@Nullable Vector flag, int rowCount) {
        // A null operand means the flag is absent, which stays case-sensitive.
        Object v = Minus.rawOperand(flag, rowCount);
        // A present flag of non-boolean type must not silently degrade to case-sensitive.
        if (v != null && !(v instanceof Boolean)) {
            throw new RuleDefinitionException("argument '" + CASE_SENSITIVE_PARAMETER
                    + "' takes a boolean (true or false), not the value " + v);
        }
        // Only an explicit false turns matching case-insensitive.
        return !Boolean.FALSE.equals(v);
    }

    // ---- Composite folding ---------------------------------------------------

    /**
     * Upper-cases a stored component: a string becomes its upper-case form, a list is rebuilt
     * with each part folded recursively and returned unmodifiable; every other component passes
     * through unchanged.
     */
    public static Object foldComponent(Object component) {
        if (component instanceof String s) {
            return fold(s, true);
        }
        if (component instanceof List<?> tuple) {
            List<Object> out = new ArrayList<>(tuple.size());
            for (Object part : tuple) {
                out.add(foldComponent(part));
            }
            // Folding yields a new unmodifiable list, so the stored component is never mutated.
            return Collections.unmodifiableList(out);
        }
        return component;
    }

    /**
     * The set of folded components of {@code components}; {@code null} stays {@code null}.
     */
    public static @Nullable Set<Object> foldComponents(@Nullable Set<?> components) {
        if (components == null) {
            return null;
        }
        // Components that differ only in case fold to one entry, so the result can be smaller than
        // the input.
        Set<Object> out = new HashSet<>();
        for (Object component : components) {
            out.add(foldComponent(component));
        }
        return out;
    }

    /** {@link #foldComponents(Set)} for lists: the folded components in the same order. */
    public static List<Object> foldComponents(List<?> components) {
        List<Object> out = new ArrayList<>(components.size());
        for (Object component : components) {
            out.add(foldComponent(component));
        }
        return out;
    }

    /**
     * The missing-value identity of {@code tv}, or {@code null} when it is not missing.
     */
    static @Nullable MissingValue foldedIdentity(TypedValue tv) {
        return tv.missing() == null ? null : TypedValue.missingIdentityOf(tv.cell());
    }

    /**
     * A case-folding membership test over a set of present strings and a set of missing-value
     * identities. Present members are kept in an open-addressing hash table so that a probe costs
     * one pass over its text.
     */
    public static final class Members {

        // Fold direction applied to probes.
        private final boolean upper;

        // Open addressing with linear probing, load factor at most 1/2; a null slot ends a probe
        // chain.
        private final String[] table;

        // The hash of each occupant, compared before the strings themselves.
        private final int[] hashes;

        private final int mask;

        // Missing-value identities that are members.
        private final Set<MissingValue> missing;

        private Members(boolean upper, Collection<String> present, Set<MissingValue> missing) {
            this.upper = upper;
            // Four times the highest power of two at or below the member count keeps the load
            // factor at most 1/2; for 5 members, 4 << 2 gives 16 slots, and an empty collection
            // still gets 4.
            int capacity = Integer.highestOneBit(Math.max(present.size(), 1)) << 2;
            this.table = new String[capacity];
            this.hashes = new int[capacity];
            this.mask = capacity - 1;
            this.missing = missing;
            for (String member : present) {
                int h = member.hashCode();
                int slot = h & mask;
                // Duplicate members land in the slot already holding them, so they take no extra
                // slot.
                while (table[slot] != null && !table[slot].equals(member)) {
                    slot = (slot + 1) & mask;
                }
                table[slot] = member;
                hashes[slot] = h;
            }
        }

        /** Builds a membership over {@code present}, whose strings are expected in folded form. */
        public static Members ofStrings(Collection<String> present, boolean upper) {
            return new Members(upper, present, Set.of());
        }

        /**
         * Builds the membership for {@code result}: a collection contributes its elements, a
         * single value itself and {@code null} nothing. Missing-value members are recorded by
         * identity, all others by their text.
         */
        public static Members of(@Nullable Object result, boolean upper) {
            Iterable<?> items = result instanceof Collection<?> col ? col
                    : (result == null ? List.of() : List.of(result));
            List<String> present = new ArrayList<>();
            Set<MissingValue> missing = EnumSet.noneOf(MissingValue.class);
            for (Object item : ListValueGuard.elements(items)) {
                MissingValue identity = Primitives.MemberSet.missingIdentityOfMember(item);
                if (identity != null) {
                    missing.add(identity);
                    continue;
                }
                // Every non-missing item is matched by its text, regardless of its own type.
                present.add(item.toString());
            }
            return new Members(upper, present, missing);
        }

        public boolean contains(TypedValue probe) {
            MissingValue identity = foldedIdentity(probe);
            if (identity != null) {
                return missing.contains(identity);
            }
            return containsRaw(probe.cell().getValueAsString());
        }

        /**
         * The folded hash is accumulated char by char, so the probe never materializes the folded
         * form unless a character outside the fast path appears.
         */
        boolean containsRaw(String probe) {
            char limit = CaseFold.limit(upper);
            int h = 0;
            for (int i = 0; i < probe.length(); i++) {
                char c = probe.charAt(i);
                if (c >= limit) {
                    String folded = CaseFold.fold(probe, upper);
                    // The full mapping may change length, so the folded string is hashed and
                    // compared as a whole.
                    return find(folded, folded.hashCode(), false);
                }
                // This mirrors String.hashCode over the folded characters, so it matches the hash
                // of the member stored in folded form without building the folded string.
                h = 31 * h + CaseFold.foldChar(c, upper);
            }
            return find(probe, h, true);
        }

        // A probe into a free slot ends the search.
        private boolean find(String probe, int h, boolean foldProbe) {
            int slot = h & mask;
            while (table[slot] != null) {
                if (hashes[slot] == h && (foldProbe ? sameFolded(probe, table[slot]) : probe.equals(table[slot]))) {
                    return true;
                }
                slot = (slot + 1) & mask;
            }
            return false;
        }

        private boolean sameFolded(String probe, String member) {
            // Members are already folded and the fast-path fold keeps length, so a length
            // difference rules out a match.
            if (probe.length() != member.length()) {
                return false;
            }
            for (int j = 0; j < probe.length(); j++) {
                if (CaseFold.foldChar(probe.charAt(j), upper) != member.charAt(j)) {
                    return false;
                }
            }
            return true;
        }
    }
}
