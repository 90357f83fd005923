package net.ralsania.corej.core.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.junit.jupiter.api.Test;

class CtSelectionTest {

    private static IDataTableColumn column(String... aValues) {
        return new IDataTableColumn() {
            public long getRowCount() { return aValues.length; }
            public Object getValue(long aRow) { return aValues[(int) aRow]; }
            public IDataValue getDataValue(long aRow) {
                return DataValueSupport.getAsDataValue(aValues[(int) aRow], DataValueType.STRING);
            }
        };
    }

    private static final IDataTable TS = new ColumnCachedDataTable(DataTableMeta.builder().name("TS")
            .columns(new DataTableColumnMeta[] {DataTableColumnMeta.builder().index(0).name("TSVCDREF").build(),
                DataTableColumnMeta.builder().index(1).name("TSVCDVER").build()}).build(),
            new IDataTableColumn[] {column("CDISC", "CDISC CT", "MedDRA", "CDISC"),
                column("2023-12-15", "2024-03-29", "26.0", "2024-02-30")});

    @Test
    void theRunsFirstPackagePerRootElseTheNewestHeldTsPin() {
        CtSelection.TrialSummaryEvidence evidence = TrialSummaryCt.read(TS, TrialSummaryCt.SDTMCT_ROOT);
        assertEquals(List.of("sdtmct-2024-03-29", "sdtmct-2023-12-15"),
                evidence.refs().stream().map(CtSelection.TsRef::packageId).toList());
        assertEquals(List.of("TSVCDREF \"CDISC\", TSVCDVER \"2024-02-30\""), evidence.ignored());

        assertEquals(List.of("sdtmct-2023-12-15"),
                CtSelection.select("sdtmig", List.of(), TS, Set.of("sdtmct-2023-12-15")));
        assertEquals(List.of("sdtmct-2022-12-16", "ddfct-2024-01-01"), CtSelection.select("sdtmig",
                List.of("sdtmct-2022-12-16", "ddfct-2024-01-01", "sdtmct-2024-09-27"), TS, Set.of()));
    }
}
