package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.merge.MergeException;

import org.jspecify.annotations.Nullable;

/**
 * Finds the tables a merge reads: a dataset by name, a split domain as the union of its parts, and the supplemental
 * family (SUPPxx, SQAPxx and their split parts) of a domain.
 */
public final class SplitDomainResolution {

    private SplitDomainResolution() {
    }

    /** The supplemental datasets of the domain, in the study's order; a member that fails to load throws. */
    public static List<IDataTable> suppMergeSources(DatasetResolver aResolver, IDataTable aPrimary, String aDataset,
            String aDomain, @Nullable String aRuleId) {
        List<IDataTable> out = new ArrayList<>();
        for (String name : family(aResolver, aDomain)) {
            // A failure thrown by resolve is not caught, so it ends the whole call. A null member
            // is skipped.
            IDataTable member = aResolver.resolve(name);
            // The primary itself is never its own supplement (a SUPP dataset checked with Supp_Merge on).
            if (member != null && member != aPrimary) {
                out.add(member);
            }
        }
        return out;
    }

    /** The table of a dataset name, the union of the parts of a split domain, or null when the study has neither. */
    public static @Nullable IDataTable resolveTableOrThrow(DatasetResolver aResolver, String aName,
            @Nullable String aRuleId) {
        try {
            List<IDataTable> parts = ReferencedDatasetVariables.tablesNamed(aResolver, aName);
            // No part gives null, one part gives that table itself, and more parts give a union
            // under the requested name.
            return parts.isEmpty() ? null : parts.size() == 1 ? parts.get(0) : new UnionDataTable(aName, parts);
        } catch (MergeException e) {
            // A MergeException passes through unchanged, so its message is not wrapped a second
            // time.
            throw e;
        } catch (RuntimeException e) {
            throw new MergeException(prefix(aRuleId) + "the dataset " + aName + " cannot be read (" + e.getMessage()
                    + "); correct or remove the dataset");
        }
    }

    /** Why a member of the domain's supplemental family cannot be read, or null when every member loads. */
    public static @Nullable String suppFamilyLoadFailure(DatasetResolver aResolver, String aDomain,
            @Nullable String aRuleId) {
        for (String name : family(aResolver, aDomain)) {
            try {
                // The table itself is discarded; only whether loading throws matters. The first
                // failing member is the one reported.
                aResolver.resolve(name);
            } catch (RuntimeException e) {
                return prefix(aRuleId) + "the supplemental dataset " + name + " of " + aDomain + " cannot be read ("
                        + e.getMessage() + "); correct the dataset or declare Supp_Merge: false";
            }
        }
        return null;
    }

    /** The names of the domain's supplemental datasets: SUPP or SQAP followed by the domain, split or not. */
    private static List<String> family(DatasetResolver aResolver, String aDomain) {
        // Dataset names and the domain are compared in upper case, whatever case they are written
        // in.
        String domain = aDomain.toUpperCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String name : aResolver.datasetNames()) {
            String upper = name.toUpperCase(Locale.ROOT);
            // substring(4) drops the four-letter prefix, so "SUPPQS2" gives "QS2" and then "QS".
            if ((upper.startsWith("SUPP") || upper.startsWith("SQAP"))
                    && SplitDatasetUtil.unsplitName(upper.substring(4)).equals(domain)) {
                // The name is kept in its own spelling so it can be passed back to resolve.
                out.add(name);
            }
        }
        return out;
    }

    private static String prefix(@Nullable String aRuleId) {
        return aRuleId == null ? "" : "[" + aRuleId + "] ";
    }
}
