// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.impl.databuffer;

/** A growable buffer of integral numbers. */
public interface IDataBufferNumeric {

    void setExpectedSize(int aSize);

    void addValue(long aValue);

    long getValueAsLong(int aIndex);

    int size();
}
