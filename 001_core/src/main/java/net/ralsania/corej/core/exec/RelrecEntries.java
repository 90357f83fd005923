package net.ralsania.corej.core.exec;

import java.util.List;
import java.util.Objects;

import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.datatable.merge.JoinType;
import net.ralsania.datatable.merge.RelrecPartSpec;

import org.jspecify.annotations.Nullable;

/** Recognizes the forward-RELREC entry among match datasets and derives its part spec. */
public final class RelrecEntries {

    /** The relationship dataset the usable form names. */
    public static final String RELREC = "RELREC";

    private RelrecEntries() {
    }

    /** True when {@code md} is the usable forward-relrec shape: names RELREC, has no keys, and is
     *  not a child-side entry. */
    public static boolean isForwardEntry(final @Nullable MatchDataset md) {
        // The name comparison ignores case; an entry with keys or marked as child is never the
        // forward form.
        return md != null
                && md.getName() != null
                && RELREC.equalsIgnoreCase(md.getName())
                && (md.getKeys() == null || md.getKeys().isEmpty())
                && !Boolean.TRUE.equals(md.getChild());
    }

    /** The first usable forward-relrec entry of {@code entries}, or null when absent. */
    public static @Nullable MatchDataset findForwardRelrec(final @Nullable List<MatchDataset> entries) {
        if (entries == null) {
            return null;
        }
        // The first qualifying entry wins; any later forward entries are ignored.
        for (final MatchDataset md : entries) {
            if (isForwardEntry(md)) {
                return md;
            }
        }
        return null;
    }

    public static boolean hasForwardEntry(final @Nullable List<MatchDataset> entries) {
        return findForwardRelrec(entries) != null;
    }

    /** The part spec of the forward-relrec entry, or null when there is none; an absent join type
     *  means INNER. */
    public static @Nullable RelrecPartSpec spec(final @Nullable List<MatchDataset> entries) {
        final MatchDataset md = findForwardRelrec(entries);
        if (md == null) {
            return null;
        }
        final String jt = md.getJoinType();
        // A present join type must parse; JoinType.parse decides on unknown text.
        final JoinType joinType = net.ralsania.corej.core.model.JoinType.isAbsent(jt)
                ? JoinType.INNER
                : JoinType.parse(Objects.requireNonNull(jt));
        return RelrecPartSpec.builder()
                .relrecDataset(RELREC)
                .joinType(joinType)
                .cardinality(md.cardinality())
                // Unmatched domains are always included.
                .includeUnmatchedDomains(true)
                .build();
    }
}
