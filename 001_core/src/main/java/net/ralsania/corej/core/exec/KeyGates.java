package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

import net.ralsania.corej.core.expr.eval.ColumnTypeGate;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Structural join-key gates: the key-side partition ({@code sides}) and the key check
 * ({@code check}) that rejects malformed, degenerate and type-contradicting join keys.
 */
final class KeyGates {

    private KeyGates() {
    }

    /**
     * Where one key reads: it joins iff its column is present on both sides, otherwise it is
     * one-sided. {@code recordDataset} names the dataset the record side is read from.
     */
    record KeySide(boolean onRecordSide, boolean onPartnerSide, String recordDataset) {

        /**
         * A key joins only when its column resolves on both sides.
         */
        boolean joins() {
            return onRecordSide && onPartnerSide;
        }

        boolean oneSideOnly() {
            return onRecordSide != onPartnerSide;
        }
    }

    /**
     * Decides each key's sides against the primary and partner tables. A key without a right-side
     * name uses its own name on the partner.
     */
    static List<KeySide> sides(IDataTable primary, IDataTable partner, MatchDataset md) {
        List<String> keys = Objects.requireNonNull(md.getKeys());
        List<String> childKeys = Objects.requireNonNull(md.getRightKeys());
        DataTableMeta primaryMeta = primary.getMetaData();
        DataTableMeta childMeta = partner.getMetaData();
        String primaryName = Objects.requireNonNullElse(primaryMeta.getName(), "?");
        List<KeySide> out = new ArrayList<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            // Right-side names beyond the list's length fall back to the left-side name.
            String right = i < childKeys.size() ? childKeys.get(i) : keys.get(i);
            int childCol = childMeta.getColumnIndex(right);
            out.add(new KeySide(primaryMeta.getColumnIndex(keys.get(i)) >= 0, childCol >= 0, primaryName));
        }
        return out;
    }

    /**
     * Classifies the entry's keys into sides and fails on a malformed key, on a rule that joins
     * nothing, and on a Numeric-vs-Character key pair where neither side is blank.
     */
    static List<KeySide> check(IDataTable primary, IDataTable partner, MatchDataset md,
        List<MatchDataset> entries, IdentityHashMap<MatchDataset, IDataTable> resolved) {
        // Order matters: a malformed key is reported before any column lookup or type check.
        String childName = Objects.requireNonNull(md.getName());
        List<String> keys = Objects.requireNonNull(md.getKeys());
        boolean asString = md.joinKeysAsString();
        boolean typeChecked = !JoinKeyTypes.excludedFromKeyTypeCheck(md);
        String malformedKey = md.malformedKeyElement();
        if (malformedKey != null) {
            throw new MalformedSidedKeyException(childName, malformedKey);
        }
        List<String> childKeys = Objects.requireNonNull(md.getRightKeys());
        List<@Nullable String> qualifiers = md.keyQualifiers();
        DataTableMeta primaryMeta = primary.getMetaData();
        DataTableMeta childMeta = partner.getMetaData();
        String primaryName = Objects.requireNonNullElse(primaryMeta.getName(), "?");
        List<KeySide> sides = new ArrayList<>(keys.size());
        int nActive = 0;
        for (int i = 0; i < keys.size(); i++) {
            // Right-side names beyond the list's length fall back to the left-side name, as in sides.
            String childKey = i < childKeys.size() ? childKeys.get(i) : keys.get(i);
            int childCol = childMeta.getColumnIndex(childKey);
            KeySide side;
            String qualifier = i < qualifiers.size() ? qualifiers.get(i) : null;
            if (qualifier != null) {
                // A qualified key reads its record side from the earlier entry it names.
                side = checkQualified(partner, md, keys.get(i), childKey, childCol, qualifier,
                    entries, resolved, typeChecked && !asString);
            } else {
                // A bare key reads its record side from the primary table.
                side = new KeySide(primaryMeta.getColumnIndex(keys.get(i)) >= 0, childCol >= 0, primaryName);
            }
            sides.add(side);
            if (side.joins()) {
                nActive++;
                // A primary-side join key must match the partner column's kind unless either side is blank.
                if (qualifier == null && typeChecked && !asString) {
                    int pCol = primaryMeta.getColumnIndex(keys.get(i));
                    ColumnTypeGate.Kind pk = ColumnTypeGate.kindOf(primaryMeta.getColumn(pCol).getType());
                    ColumnTypeGate.Kind ck = ColumnTypeGate.kindOf(childMeta.getColumn(childCol).getType());
                    if (pk != null && ck != null && pk != ck
                        && !GroupKeyIdentity.isBlank(primary, keys.get(i))
                        && !GroupKeyIdentity.isBlank(partner, childKey)) {
                        throw new JoinKeyTypeMismatchException(childName, keys.get(i), childKey,
                            describeKind(pk), describeKind(ck));
                    }
                }
            }
        }
        // Keys that are all one-sided or absent on both sides join nothing, so the rule is
        // refused.
        if (nActive == 0) {
            throw new DegenerateJoinKeyException(childName, keys);
        }
        return sides;
    }

    /**
     * Checks one qualified key: resolves the earlier entry the qualifier names, reads the key's
     * presence from that entry's table and, when it joins, checks the key pair's types.
     */
    private static KeySide checkQualified(IDataTable partner, MatchDataset md, String key, String childKey, int childCol,
        String qualifier, List<MatchDataset> entries,
        IdentityHashMap<MatchDataset, IDataTable> resolved, boolean typeChecked) {
        String childName = Objects.requireNonNull(md.getName());
        MatchDataset sourceEntry = earlierEntryNamed(entries, md, qualifier);
        if (sourceEntry == null) {
            // Reaching this means the entry order broke the rule that a qualifier names an entry
            // earlier in the list.
            throw new IllegalStateException("[" + childName + "] Match_Datasets key " + key
                + " names no EARLIER ordinary entry of this rule — every rule comes through "
                + "RulePackageLoader.checkQualifiedKeys, which refuses it; a hand-built rule orders its entries");
        }
        // Without a resolved table the key is absent on the record side and reported under the qualifier.
        @Nullable IDataTable source = resolved.get(sourceEntry);
        // The record side is the left name's column (COL of Q.COL) on the entry's table.
        String sourceKey = key.substring(qualifier.length() + 1);
        int sourceCol = source == null ? -1 : source.getMetaData().getColumnIndex(sourceKey);
        String sourceName = source == null ? qualifier : Objects.requireNonNullElse(source.getMetaData().getName(), qualifier);
        KeySide side = new KeySide(sourceCol >= 0, childCol >= 0, sourceName);
        if (source != null && side.joins() && typeChecked) {
            DataValueType st = source.getMetaData().getColumn(sourceCol).getType();
            DataValueType ct = partner.getMetaData().getColumn(childCol).getType();
            ColumnTypeGate.Kind sk = ColumnTypeGate.kindOf(st);
            ColumnTypeGate.Kind ck = ColumnTypeGate.kindOf(ct);
            // A blank key on either side exempts the pair from the type check.
            if (sk != null && ck != null && sk != ck
                && !GroupKeyIdentity.isBlank(source, sourceKey) && !GroupKeyIdentity.isBlank(partner, childKey)) {
                throw new JoinKeyTypeMismatchException(childName, key, qualifier, childKey,
                    describeKind(sk), describeKind(ck));
            }
        }
        return side;
    }

    /** The first entry before {@code md} that the qualifier names and the key type check governs, or null. */
    private static @Nullable MatchDataset earlierEntryNamed(List<MatchDataset> entries, MatchDataset md, String qualifier) {
        for (MatchDataset e : entries) {
            if (e == md) {
                // Entries are compared by identity, so only entries before md in the list are
                // considered.
                return null; // reached md itself: no earlier entry matches
            } else if (e != null && JoinKeyTypes.governedByKeyTypeCheck(e) && qualifier.equalsIgnoreCase(e.getName())) {
                return e;
            }
        }
        return null;
    }

    private static String describeKind(ColumnTypeGate.Kind kind) {
        return kind == ColumnTypeGate.Kind.NUMERIC ? "Numeric" : "Character";
    }
}
