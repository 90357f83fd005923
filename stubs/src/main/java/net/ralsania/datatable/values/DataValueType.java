// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.values;

/** The type of a cell or column. Dates, datetimes and times hold their ISO 8601 text. */
public enum DataValueType {
    STRING, LONG, DOUBLE, BOOLEAN, DATE, DATETIME, TIME, MISSING
}
