package net.ralsania.corej.core.exec;

import java.util.Locale;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/** The names a dataset goes by: its domain, the prefix of its variables, its split family. */
public final class DatasetIdentity {

    private DatasetIdentity() {
    }

    /**
     * The domain prefix {@code --} stands for in the dataset: the value of its DOMAIN column, else the first two
     * letters of a split or supplemental dataset's name; null when the dataset has no two-letter domain.
     */
    public static @Nullable String domainPrefix(IDataTable aTable) {
        int domainColumn = aTable.getMetaData().getColumnIndex("DOMAIN");
        // DOMAIN is read from the first row only. An empty table, or a blank value there, falls
        // back to the dataset name.
        if (domainColumn >= 0 && aTable.getRowCount() > 0) {
            String value = aTable.getDataValue(0, domainColumn).getValueAsString();
            if (value != null && !value.isBlank()) {
                // Stripped and upper-cased, so " ae" gives AE. The length of the value is not
                // checked here.
                return value.strip().toUpperCase(Locale.ROOT);
            }
        }
        String name = aTable.getMetaData().getName();
        if (name == null) {
            return null;
        }
        String upper = name.toUpperCase(Locale.ROOT);
        // SUPPAE and SQAPAE give AE; other names pass through unsplitName. Only a two-letter
        // result counts, so SUPPQUAL gives null.
        String base = upper.startsWith("SUPP") ? upper.substring(4) : upper.startsWith("SQAP") ? upper.substring(4)
                : SplitDatasetUtil.unsplitName(upper);
        return base.length() == 2 ? base : null;
    }

    /** The prefix of the dataset's variable names, which is its domain prefix. */
    public static @Nullable String variableWildcardPrefix(@Nullable IDataTable aTable, @Nullable String aDomainPrefix) {
        // An explicit prefix wins; otherwise it is derived from the table. The result is null when
        // there is neither.
        return aDomainPrefix != null ? aDomainPrefix : aTable == null ? null : domainPrefix(aTable);
    }

    /** Whether the dataset can have no supplemental qualifiers of its own: a SUPP dataset, or RELREC. */
    public static boolean hasNoSupplemental(String aDataset) {
        String upper = aDataset.toUpperCase(Locale.ROOT);
        // A prefix test, so any name starting with SUPP or SQAP counts.
        return upper.startsWith("SUPP") || upper.startsWith("SQAP") || upper.equals("RELREC");
    }

    /** The domain of a study dataset, null when the study has no dataset of the name or it has no domain. */
    public static @Nullable String domainOfDataset(String aDataset, @Nullable DatasetResolver aResolver) {
        IDataTable table = aResolver == null ? null : aResolver.resolve(aDataset);
        return table == null ? null : domainPrefix(table);
    }

    /** An entry name with {@code --} replaced by the domain of the primary dataset. */
    public static @Nullable String resolveDatasetWildcard(String aEntryName, IDataTable aPrimary) {
        // A name without -- comes back unchanged even when the primary dataset has no domain. With
        // --, a missing domain gives null. SUPP-- over an AE primary gives SUPPAE.
        if (!aEntryName.contains("--")) {
            return aEntryName;
        }
        String prefix = domainPrefix(aPrimary);
        return prefix == null ? null : aEntryName.replace("--", prefix);
    }
}
