package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.eval.ComputedVector;
import net.ralsania.corej.core.expr.eval.EvalRun;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * {@code referenced_dataset_variables(dataset, qualifiers=)}: per row, the variables of the study dataset the row
 * names (such as RDOMAIN), with the supplemental qualifiers (QNAM values) of its domain when {@code qualifiers} holds.
 */
public final class ReferencedDatasetVariables {

    private ReferencedDatasetVariables() {
    }

    /** The tables of a dataset name: the dataset itself, else the parts of a split domain; empty when none. */
    public static List<IDataTable> tablesNamed(@Nullable DatasetResolver aResolver, String aDataset) {
        if (aResolver == null) {
            return List.of();
        }
        // An exact dataset match takes precedence over split parts with the same unsplit name.
        IDataTable table = aResolver.resolve(aDataset);
        if (table != null) {
            return List.of(table);
        }
        List<IDataTable> parts = new ArrayList<>();
        for (String name : aResolver.datasetNames()) {
            // Only other names whose unsplit form matches, ignoring case, count as parts; a part
            // that no longer resolves is skipped.
            if (!name.equalsIgnoreCase(aDataset) && SplitDatasetUtil.unsplitName(name).equalsIgnoreCase(aDataset)) {
                IDataTable part = aResolver.resolve(name);
                if (part != null) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /** The variables per row; missing where the row names no dataset, empty where the study has no such dataset. */
    static Vector evaluate(EvalRun aRun, Vector aDataset, boolean aQualifiers) {
        DatasetResolver resolver = aRun.ctx().getDatasetResolver();
        // One result per dataset name, shared by every row of this evaluation that names it.
        Map<String, List<Object>> byName = new HashMap<>();
        return new ComputedVector(aRun.rowCount(), DataValueType.STRING, row -> {
            // A blank or whitespace-only name gives missing, not an empty list.
            String name = GroupKeyIdentity.cellIdentity(aDataset.value(row).cell()).strip();
            return name.isEmpty() ? null : byName.computeIfAbsent(name, n -> variables(resolver, n, aQualifiers));
        });
    }

    private static List<Object> variables(@Nullable DatasetResolver aResolver, String aDataset, boolean aQualifiers) {
        // Insertion order keeps the columns first, in table order; duplicates across parts and
        // qualifiers appear once.
        Set<Object> out = new LinkedHashSet<>();
        List<IDataTable> tables = tablesNamed(aResolver, aDataset);
        for (IDataTable table : tables) {
            for (DataTableColumnMeta column : table.getMetaData().getColumns()) {
                out.add(column.getName());
            }
        }
        // The domain and its supplemental sources are taken from the first table only.
        String domain = tables.isEmpty() || aResolver == null ? null : DatasetIdentity.domainPrefix(tables.get(0));
        if (aQualifiers && domain != null) {
            for (IDataTable supp : SplitDomainResolution.suppMergeSources(aResolver, tables.get(0), aDataset, domain,
                    null)) {
                int qnam = supp.getMetaData().getColumnIndex("QNAM");
                // A supplemental table without a QNAM column adds nothing.
                for (long r = 0; qnam >= 0 && r < supp.getRowCount(); r++) {
                    String text = GroupKeyIdentity.cellIdentity(supp.getDataValue(r, qnam));
                    if (!text.isEmpty()) {
                        out.add(text.strip());
                    }
                }
            }
        }
        // The list is immutable because every cached row shares it.
        return List.copyOf(out);
    }
}
