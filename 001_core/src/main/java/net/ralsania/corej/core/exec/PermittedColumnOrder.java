package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.corej.core.metadata.CdiscDomainResolver;
import net.ralsania.corej.core.metadata.SdtmObservationClasses;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the <b>permitted column order</b> for a dataset: its standard
 * model variables and, for a Special-Purpose dataset, the Findings
 * schedule columns that actually appear in the data interleaved with them.
 * {@code null} for datasets with no standard variables, which keep their
 * own order.
 */
public final class PermittedColumnOrder {
    private static final int NO_RANK = -1;
    private static final int IDENTIFIER = 0;
    private static final int TOPIC = 1;
    private static final int QUALIFIER = 2;
    private static final int TIMING = 3;

    /** The walk classes, in order; the first is the Findings walk. */
    static final List<String> WALK_CLASSES = List.of("FINDINGS", "EVENTS", "INTERVENTIONS");

    private PermittedColumnOrder() {
        // utility
    }

    /** A schedule variable's name and role, from a given class's walk list. */
    public record RoleRow(String name, @Nullable String role) {
    }

    /**
     * The permitted column order for {@code aTable}, or {@code null}.
     * <p>
     * A dataset that is not Special-Purpose gets its own standard model
     * variables as-is. A Special-Purpose dataset additionally gets the
     * Findings schedule columns present in the data placed among them by
     * {@link #place}, unless the Findings walk is empty.
     *
     * @param aProvider Metadata source.
     * @param aTable    Dataset.
     * @param aResolver Dataset resolver for the lookups.
     */
    public static @Nullable List<String> resolve(MetadataProvider aProvider, IDataTable aTable,
            DatasetResolver aResolver) {
        List<String> own = aProvider.getStandardModelVariables(aTable, aResolver);
        if (own == null || own.isEmpty())
            return null;

        String cdiscDomain = CdiscDomainResolver.cdiscDomainOf(aTable);
        // The class is looked up by the CDISC domain alone, with no table.
        if (!isSpecialPurpose(aProvider.getDatasetClass(null, cdiscDomain)))
            return own;

        List<List<RoleRow>> walks = new ArrayList<>(WALK_CLASSES.size());
        for (String modelClass : WALK_CLASSES)
            walks.add(walk(aProvider, aTable, aResolver, modelClass));
        // An empty Findings walk leaves nothing to interleave, so the own order is returned
        // unchanged.
        if (walks.getFirst().isEmpty())
            return own;
        return place(own, ownRoles(aProvider, aTable, aResolver, cdiscDomain), walks, columns(aTable));
    }

    /** A Special-Purpose class in either of its spellings. */
    static boolean isSpecialPurpose(@Nullable String aRawClass) {
        String normalised = SdtmObservationClasses.normalise(aRawClass);
        // Both the spaced and hyphenated spellings are accepted after normalisation.
        return "SPECIAL PURPOSE".equals(normalised) || "SPECIAL-PURPOSE".equals(normalised);
    }

    /**
     * The variables of one model class, in schedule order; falls back to
     * the generic model list, its {@code --} filled with the dataset prefix.
     */
    private static List<RoleRow> walk(MetadataProvider aProvider, IDataTable aTable,
            DatasetResolver aResolver, String aModelClass) {
        List<Map<String, String>> rows = aProvider.getStandardModelVariablesForClass(aTable, aResolver,
                aModelClass);
        // Rows from the resolver already carry concrete names; only the generic model list still
        // holds "--" for the prefix.
        boolean fromResolver = rows != null;
        if (rows == null)
            rows = aProvider.getModelVariablesForClass(aModelClass);
        return roleRows(rows, fromResolver ? null : prefix(aTable));
    }

    /** The name+role rows of a variable list, its {@code --} replaced by the prefix when one is given. */
    private static List<RoleRow> roleRows(@Nullable List<Map<String, String>> aRows, @Nullable String aPrefix) {
        if (aRows == null)
            return List.of();
        List<RoleRow> out = new ArrayList<>(aRows.size());
        for (Map<String, String> row : aRows) {
            String name = row.get("name");
            // Rows without a usable name are skipped.
            if (name == null || name.isBlank())
                continue;
            // Every "--" in the name is replaced, not only the first.
            out.add(new RoleRow(aPrefix != null && name.contains("--") ? name.replace("--", aPrefix) : name,
                    row.get("role")));
        }
        return out;
    }

    private static String prefix(IDataTable aTable) {
        // With no wildcard prefix, "--" is replaced by the empty string, e.g. "--TESTCD" becomes
        // "TESTCD".
        return Objects.requireNonNullElse(DatasetIdentity.variableWildcardPrefix(aTable,
                DatasetIdentity.domainPrefix(aTable)), "");
    }

    /** The roles of a domain's own variables, IG rows taking precedence over model rows. */
    private static Map<String, String> ownRoles(MetadataProvider aProvider, IDataTable aTable,
            DatasetResolver aResolver, String aCdiscDomain) {
        Map<String, String> roles = new HashMap<>();

        List<Map<String, String>> ig = aProvider.getStandardVariablesDetailed(aTable, aResolver);
        if (ig == null)
            ig = aProvider.getDomainVariables(aCdiscDomain);
        // IG rows are stored first; putIfAbsent then keeps them over model rows for the same name.
        putRoles(roles, roleRows(ig, null));

        List<Map<String, String>> model = aProvider.getStandardModelVariablesDetailed(aTable, aResolver);
        // Only rows from the generic model list need the wildcard filled.
        boolean fromResolver = model != null;
        if (model == null)
            model = aProvider.getModelVariables(aCdiscDomain);
        putRoles(roles, roleRows(model, fromResolver ? null : prefix(aTable)));
        return roles;
    }

    private static void putRoles(Map<String, String> aRoles, List<RoleRow> aRows) {
        for (RoleRow row : aRows) {
            // Blank roles are not stored, so a later row may still supply one for that name.
            if (row.role() != null && !row.role().isBlank())
                aRoles.putIfAbsent(upper(row.name()), row.role());
        }
    }

    /** The dataset's columns, in their current order. */
    private static List<String> columns(IDataTable aTable) {
        DataTableMeta meta = aTable.getMetaData();
        int count = meta.getColumnCount();
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            names.add(meta.getColumn(i).getName());
        return names;
    }

    /**
     * Interleaves {@code aDatasetColumns} (in their order) into
     * {@code aOwn}. A dataset column is added only when it is in the
     * Findings walk with a known role and not already in {@code aOwn};
     * own variables keep their relative order.
     * <p>
     * An added column goes into the gap chosen by {@link #gapOf}: among
     * own variables of the same rank by ordinal, otherwise after the last
     * own variable of the same or a lower rank. Columns in one gap are
     * sorted by rank, then ordinal.
     *
     * @param aOwn            The domain's own variables, in schedule order.
     * @param aOwnRoles       Role per own variable (uppercase key).
     * @param aWalks          The scheduled variables of each model class, in order.
     * @param aDatasetColumns The dataset's columns, in order.
     */
    public static List<String> place(List<String> aOwn, Map<String, String> aOwnRoles, List<List<RoleRow>> aWalks,
            List<String> aDatasetColumns) {
        // Each own name is kept once, uppercased, at its first position.
        List<String> own = new ArrayList<>(new LinkedHashSet(aOwn.stream().map(PermittedColumnOrder::upper).toList()));
        Set<String> ownSet = Set.copyOf(own);

        List<RoleRow> findings = aWalks.isEmpty() ? List.of() : aWalks.getFirst();
        Map<String, Integer> tIndex = new HashMap<>();
        Map<String, Integer> tRank = new HashMap<>();
        for (int i = 0; i < findings.size(); i++) {
            String name = upper(findings.get(i).name());
            // For a name repeated in the Findings walk, the first occurrence fixes both its index
            // and its rank.
            if (tIndex.putIfAbsent(name, i) == null)
                tRank.put(name, rank(findings.get(i).role()));
        }

        Map<String, Integer> uIndex = new HashMap<>();
        Map<String, Integer> uRank = new HashMap<>();
        unionTable(aWalks, uIndex, uRank);

        Map<String, String> walkRole = new HashMap<>();
        for (List<RoleRow> walk : aWalks)
            for (RoleRow row : walk) {
                if (row.role() != null && !row.role().isBlank())
                    walkRole.putIfAbsent(upper(row.name()), row.role());
            }

        int[] ownRank = new int[own.size()];
        for (int i = 0; i < own.size(); i++) {
            String role = aOwnRoles.get(own.get(i));
            // An own variable's role comes from the domain roles first and falls back to any
            // walk's role; with neither its rank is NO_RANK.
            ownRank[i] = rank(role != null && !role.isBlank() ? role : walkRole.get(own.get(i)));
        }

        Ordinals ordinals = new Ordinals(tIndex, tRank, uIndex, uRank);
        List<List<Addition>> gaps = new ArrayList<>(own.size() + 1);
        for (int g = 0; g <= own.size(); g++)
            gaps.add(new ArrayList<>());
        Set<String> seen = new HashSet<>();
        for (String column : aDatasetColumns) {
            String name = upper(column);
            // Only Findings-walk columns not among own variables are added, each once even if the
            // dataset repeats it in another case.
            if (!tIndex.containsKey(name) || ownSet.contains(name) || !seen.add(name))
                continue;
            // Every name in tIndex has a tRank entry, since both are filled together for first
            // occurrences.
            int rank = Objects.requireNonNull(tRank.get(name));
            // A Findings column with an unknown role is dropped rather than placed.
            if (rank == NO_RANK)
                continue;
            int ordinal = ordinals.of(name, rank);
            gaps.get(gapOf(own, ownRank, ordinals, rank, ordinal)).add(new Addition(name, rank, ordinal));
        }

        // Output holds each own variable once plus every accepted addition; seen may also count
        // additions later dropped, so it only sizes the list.
        List<String> out = new ArrayList<>(own.size() + seen.size());
        for (int g = 0; g <= own.size(); g++) {
            List<Addition> here = gaps.get(g);
            // Additions in one gap are ordered by rank, then ordinal, not by dataset order.
            here.sort(Comparator.comparingInt(Addition::rank).thenComparingInt(Addition::ordinal));
            for (Addition a : here)
                out.add(a.name());
            // Gap g is emitted before own variable g, so the final gap trails the last own
            // variable.
            if (g < own.size())
                out.add(own.get(g));
        }
        return out;
    }

    /**
     * Where a column of the given rank sits in {@code aOwn} as a gap
     * index: among own variables of the same rank — before the first
     * whose ordinal is higher, else after the last one with an ordinal —
     * or, with none, just after the last own variable of the same or a
     * lower rank.
     */
    private static int gapOf(List<String> aOwn, int[] aOwnRank, Ordinals aOrdinals, int rank, int ordinal) {
        // A gap index i means "just before own.get(i)"; own.size() means after the last own
        // variable.
        int lastAnchor = -1;
        for (int i = 0; i < aOwn.size(); i++) {
            if (aOwnRank[i] != rank)
                continue;
            int anchor = aOrdinals.of(aOwn.get(i), rank);
            // An own variable absent from this rank's axis cannot anchor by ordinal and is passed
            // over.
            if (anchor == NO_RANK)
                continue;
            // Own variables of the same rank are walked in schedule order, so the first one with a
            // higher ordinal marks the insertion point; e.g. anchors with ordinals 2 and 7 and a
            // column of ordinal 5 give the gap before the anchor with ordinal 7.
            if (anchor > ordinal)
                return i;
            lastAnchor = i;
        }
        if (lastAnchor != -1)
            return lastAnchor + 1;

        // With no same-rank anchor, the column follows the last own variable of the same or a
        // lower rank; own variables with an unknown role never count. With none at all the gap is
        // 0, the head.
        int lastBoundary = -1;
        for (int i = 0; i < aOwn.size(); i++) {
            if (aOwnRank[i] != NO_RANK && aOwnRank[i] <= rank)
                lastBoundary = i;
        }
        return lastBoundary + 1;
    }

    /**
     * The cross-class union table of Identifier and Timing variables: one
     * index and one rank per variable, the first rank seen sticking. Each
     * walk's names not yet in the union are inserted just after their
     * nearest preceding name from the same walk already present, or at the
     * head when there is none.
     */
    private static void unionTable(List<List<RoleRow>> aWalks, Map<String, Integer> aIndex, Map<String, Integer> aRank) {
        List<String> union = new ArrayList<>();
        for (List<RoleRow> walk : aWalks) {
            // First-reference dedup within the walk.
            List<String> names = new ArrayList<>();
            for (RoleRow row : walk) {
                int r = rank(row.role());
                String name = upper(row.name());
                // Only Identifier and Timing names enter the union; other ranks are ordered by the
                // Findings walk alone.
                if ((r == IDENTIFIER || r == TIMING) && !names.contains(name)) {
                    names.add(name);
                    // The first rank seen for a name sticks, so an earlier walk decides it when
                    // classes disagree.
                    aRank.putIfAbsent(name, r);
                }
            }
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                if (union.contains(name))
                    continue;
                // The new name goes just after its nearest preceding name from this walk already
                // in the union, or at the head when none precedes it. Each insertion shifts later
                // positions, so indexes are only taken once every walk is merged.
                int at = 0;
                for (int j = i - 1; j >= 0; j--) {
                    int pos = union.indexOf(names.get(j));
                    if (pos >= 0) {
                        at = pos + 1;
                        break;
                    }
                }
                union.add(at, name);
            }
        }
        // Index is the final position in the merged list, giving one shared Identifier/Timing axis
        // across all classes.
        for (int i = 0; i < union.size(); i++)
            aIndex.put(union.get(i), i);
    }

    /** A dataset column to insert, with its rank and ordinal. */
    private record Addition(String name, int rank, int ordinal) {
    }

    /**
     * Where a name ranks along its rank's axis — the cross-class union
     * table for an Identifier or Timing rank, the Findings walk otherwise.
     * {@link #NO_RANK} when the name is absent there or has another rank.
     */
    private record Ordinals(Map<String, Integer> tIndex, Map<String, Integer> tRank, Map<String, Integer> uIndex,
            Map<String, Integer> uRank) {
        int of(String aName, int aRank) {
            // Identifier and Timing are ordered on the union axis, Topic and Qualifier on the
            // Findings walk.
            boolean union = aRank == IDENTIFIER || aRank == TIMING;
            Map<String, Integer> index = union ? uIndex : tIndex;
            Map<String, Integer> ranks = union ? uRank : tRank;
            Integer at = index.get(aName);
            // A name whose recorded rank differs from the asked rank gets NO_RANK, so it neither
            // anchors nor is placed by that axis.
            return at != null && Objects.equals(ranks.get(aName), aRank) ? at : NO_RANK;
        }
    }

    /** CDISC role rank; {@link #NO_RANK} for an unknown role. */
    static int rank(@Nullable String aRole) {
        if (aRole == null)
            return NO_RANK;
        // Matching ignores surrounding spaces and case.
        String role = aRole.trim().toLowerCase(Locale.ROOT);
        return switch (role) {
            case "identifier" -> IDENTIFIER;
            case "topic" -> TOPIC;
            case "timing" -> TIMING;
            // Any role ending in "qualifier", such as a grouping or result qualifier, ranks as a
            // Qualifier.
            default -> role.endsWith("qualifier") ? QUALIFIER : NO_RANK;
        };
    }

    /** Uppercase, trimmed key: a column's case is not significant here. */
    private static String upper(String aName) {
        return aName.trim().toUpperCase(Locale.ROOT);
    }
}
