// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/** One typed cell. A missing cell answers its {@link MissingValue} marker from getValue() and null as text. */
public interface IDataValue {

    @Nullable Object getValue();

    @Nullable String getValueAsString();

    DataValueType getType();

    boolean isMissingOrInvalid();
}
