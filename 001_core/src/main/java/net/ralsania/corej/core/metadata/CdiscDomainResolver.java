package net.ralsania.corej.core.metadata;

import java.util.Locale;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

/**
 * The CDISC domain a table holds, as the standard metadata is keyed.
 */
public final class CdiscDomainResolver {

    /**
     * SUPP followed by two upper-case letters or digits, for example SUPPAE.
     */
    private static final Pattern SUPP = Pattern.compile("SUPP[A-Z0-9]{2}");

    private CdiscDomainResolver() {
    }

    /**
     * The first non-blank value of the DOMAIN column, so a split dataset (QS1) reads as its domain; without one the
     * dataset name, a SUPP-- dataset being the SUPPQUAL domain. Upper case; empty for a table with neither.
     */
    public static String cdiscDomainOf(IDataTable aTable) {
        DataTableMeta meta = aTable.getMetaData();
        int column = meta.getColumnIndex("DOMAIN");
        // A column index below zero means the table has no DOMAIN column, so no row is read.
        for (long row = 0; column >= 0 && row < aTable.getRowCount(); row++) {
            IDataValue cell = aTable.getDataValue(row, column);
            String value = cell.isMissingOrInvalid() ? null : cell.getValueAsString();
            if (value != null && !value.isBlank()) {
                return value.strip().toUpperCase(Locale.ROOT);
            }
        }
        // A table without a name is treated as empty, so it yields "".
        String name = meta.getName() == null ? "" : meta.getName().strip().toUpperCase(Locale.ROOT);
        // The name is matched after upper-casing, so suppae also resolves to SUPPQUAL.
        return SUPP.matcher(name).matches() ? "SUPPQUAL" : name;
    }
}
