// Stand-in for the data-table browser's table library (outside code; see README.md).
package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;

/** Makes numeric buffers. */
public final class DataBufferFactory {

    private static final DataBufferFactory INSTANCE = new DataBufferFactory();

    private DataBufferFactory() {
    }

    public static DataBufferFactory get() {
        return INSTANCE;
    }

    /** A buffer for values from {@code aMin} to {@code aMax}. */
    public IDataBufferNumeric createForRange(long aMin, long aMax) {
        return new LongBuffer();
    }

    private static final class LongBuffer implements IDataBufferNumeric {
        private long[] values = new long[16];
        private int size;

        @Override
        public void setExpectedSize(int aSize) {
            if (aSize > values.length) {
                values = Arrays.copyOf(values, aSize);
            }
        }

        @Override
        public void addValue(long aValue) {
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
            }
            values[size++] = aValue;
        }

        @Override
        public long getValueAsLong(int aIndex) {
            return values[aIndex];
        }

        @Override
        public int size() {
            return size;
        }
    }
}
