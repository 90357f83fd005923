package net.ralsania.corej.core.exec;

import java.util.List;
import java.util.function.LongFunction;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The columns one Match_Datasets entry joins to the rows a rule runs on, read as {@code <qualifier>.<column>}. A row
 * is a row of the table the rule runs on ({@code aPrimary}), which has the merged view's rows.
 */
public interface JoinLookup {

    /** Whether the source dataset has the column and every cell of it is blank. */
    boolean sourceColumnIsBlank(String aColumn);

    /** The declared {@code Encoding} of the source dataset, null when it declares none. */
    @Nullable String declaredEncoding();

    /** The joined columns, described as the columns of the source dataset. */
    List<DataTableColumnMeta> columns();

    /** The joined cell of a row; an absent column reads {@link #absentJoinedColumnValue}. */
    IDataValue lookupValue(IDataTable aPrimary, long aRow, String aColumn, boolean aNumericExpected);

    /** The reader of a joined column by row, resolved once. */
    LongFunction<IDataValue> columnReader(IDataTable aPrimary, String aColumn, boolean aNumericExpected);

    /**
     * Whether the column can be read on that row of aPrimary.
     */
    boolean hasColumn(IDataTable aPrimary, long aRow, String aColumn);

    /** Whether no row can read the column: the join carries no column of the name. */
    boolean lacksColumnOnEveryRow(String aColumn);

    /** The declared type of the joined column, {@code MISSING} when the join has none. */
    DataValueType declaredTypeOf(String aColumn);

    /** Whether the row found a record of the joined dataset. */
    boolean matchedRow(IDataTable aPrimary, long aRow);

    /** The name of the joined dataset. */
    String getDatasetName();

    /** The value of a joined column the join lacks: a missing number where a number is expected, else missing text. */
    static IDataValue absentJoinedColumnValue(boolean aNumericExpected) {
        // A numeric read gets a missing DOUBLE and any other read gets a missing STRING, so the
        // value has the type the caller compares against.
        return DataValueSupport.defaultForType(aNumericExpected ? DataValueType.DOUBLE : DataValueType.STRING);
    }
}
