package net.ralsania.corej.core.expr.eval;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.ralsania.corej.core.exec.ListValueGuard;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The scalar semantics of comparisons and membership. A missing value equals another missing value and the empty
 * text, and orders against nothing; two values that both read as numbers compare as numbers, anything else as
 * text.
 */
public final class Primitives {

    private Primitives() {
    }

    /** A missing cell held as a member of a list of values. */
    public record MissingMember(@Nullable MissingValue marker) {
    }

    /** The set of members a membership test probes: present members by text, missing members by marker. */
    public static final class MemberSet {

        private final Set<String> present = new HashSet<>();
        private final Set<MissingValue> missing = new HashSet<>();

        /** The members of a value: a list's elements, a single value itself, null nothing. */
        public static MemberSet of(@Nullable Object aValue) {
            MemberSet set = new MemberSet();
            // A Collection is iterated as it is; any other non-null value is a one-member list.
            // Null gives an empty set, which contains no probe.
            Iterable<?> items = aValue instanceof Collection<?> c ? c : aValue == null ? List.of() : List.of(aValue);
            for (Object item : ListValueGuard.elements(items)) {
                MissingValue marker = missingIdentityOfMember(item);
                if (marker != null) {
                    set.missing.add(marker);
                } else {
                    // Stored by the same memberText that contains() applies to the probe, so both
                    // sides share one spelling.
                    set.present.add(memberText(item));
                }
            }
            return set;
        }

        public boolean contains(TypedValue aProbe) {
            MissingValue marker = aProbe.missing();
            if (marker != null) {
                // A missing probe matches a member with the same marker, or an empty-text member,
                // since missing equals empty text.
                return missing.contains(marker) || present.contains("");
            }
            // A probe that resolves to a number is keyed by its number text, as present numeric
            // members are; otherwise it is keyed by the cell's text.
            String text = memberText(aProbe.resolved() instanceof Number n ? n : aProbe.cell().getValueAsString());
            // The mirror of the rule above: an empty-text probe matches whenever the set holds any
            // missing member. && binds before ||.
            return present.contains(text) || text.isEmpty() && !missing.isEmpty();
        }

        /** The missing marker of a list member, null for a present member. */
        public static @Nullable MissingValue missingIdentityOfMember(@Nullable Object aMember) {
            return switch (aMember) {
                case null -> null;
                case MissingValue marker -> marker;
                // A MissingMember without a marker counts as MIS.
                case MissingMember m -> m.marker() != null ? m.marker() : MissingValue.MIS;
                case IDataValue cell -> TypedValue.missingIdentityOf(cell);
                case TypedValue tv -> tv.missing();
                default -> null;
            };
        }
    }

    /** The text a present member compares by; numbers by their canonical text. */
    static String memberText(Object aMember) {
        return switch (aMember) {
            case Number n -> ExprCompiler.canonicalNumberText(n);
            case IDataValue cell when cell.getValue() instanceof Number n -> ExprCompiler.canonicalNumberText(n);
            case IDataValue cell -> Objects.requireNonNullElse(cell.getValueAsString(), "");
            case TypedValue tv -> memberText(Objects.requireNonNull(tv.resolved()));
            default -> aMember.toString();
        };
    }

    /** The number a value reads as, null when it does not read as one. */
    static @Nullable BigDecimal numberOf(TypedValue aValue) {
        Object v = aValue.resolved();
        if (v instanceof Long || v instanceof Integer) {
            // Long and Integer convert exactly. Other numbers go through Double.toString, so a
            // Double 0.1 gives 0.1 rather than its binary expansion. NaN and the infinities read
            // as no number.
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number n) {
            double d = n.doubleValue();
            return Double.isFinite(d) ? new BigDecimal(Double.toString(d)) : null;
        }
        // Text typed STRING never reads as a number, even "12"; text of any other type is parsed.
        if (v instanceof String s && aValue.type() != DataValueType.STRING) {
            return parseNumber(s);
        }
        return null;
    }

    /** The number a text reads as, null when it does not. */
    static @Nullable BigDecimal parseNumber(String aText) {
        String s = aText.strip();
        // A cheap pre-check: text not ending in a digit or '.' is rejected without building and
        // catching an exception. Surrounding blanks are stripped, so " 12 " reads 12.
        if (s.isEmpty() || !(Character.isDigit(s.charAt(s.length() - 1)) || s.endsWith("."))) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Equality: missing equals missing and the empty text; numbers by value; other values by text. */
    public static boolean equal(TypedValue aLeft, TypedValue aRight) {
        if (aLeft.isMissing() || aRight.isMissing()) {
            // When either side is missing, the two are equal only if the other is missing or empty
            // text.
            return blank(aLeft) && blank(aRight);
        }
        BigDecimal l = numberOf(aLeft);
        BigDecimal r = numberOf(aRight);
        if (l != null && r != null) {
            return l.compareTo(r) == 0;
        }
        if (l != null || r != null) {
            // Exactly one side reads as a number, for example number 12 against STRING "12.0". The
            // text side is parsed anyway, so those two are equal. If it does not parse, the values
            // are unequal; they are not compared as text.
            BigDecimal other = l != null ? parseNumber(Objects.requireNonNull(aRight.text()))
                    : parseNumber(Objects.requireNonNull(aLeft.text()));
            return other != null && (l != null ? l : r).compareTo(other) == 0;
        }
        return Objects.equals(aLeft.text(), aRight.text());
    }

    /**
     * The order of two present values: by number when both read as numbers, else by text; null when either is
     * missing.
     */
    public static @Nullable Integer compare(TypedValue aLeft, TypedValue aRight) {
        if (aLeft.isMissing() || aRight.isMissing()) {
            return null;
        }
        BigDecimal l = numberOf(aLeft);
        BigDecimal r = numberOf(aRight);
        if (l == null && r != null) {
            // The same mixed rule applies to order. When parsing fails, both sides compare as text
            // by String.compareTo, case-sensitive, so "10" orders before "9".
            l = parseNumber(Objects.requireNonNull(aLeft.text()));
        } else if (r == null && l != null) {
            r = parseNumber(Objects.requireNonNull(aRight.text()));
        }
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        return Objects.requireNonNull(aLeft.text()).compareTo(Objects.requireNonNull(aRight.text()));
    }

    /** Whether a value is missing or empty text. */
    public static boolean blank(TypedValue aValue) {
        if (aValue.isMissing()) {
            return true;
        }
        String text = aValue.text();
        // A null text also counts as blank.
        return text == null || text.isEmpty();
    }
}
