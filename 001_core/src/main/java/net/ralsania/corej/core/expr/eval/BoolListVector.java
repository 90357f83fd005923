package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import net.ralsania.corej.core.exec.JoinedRowFold;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * A {@code list<boolean>} vector in one of three forms: one bitset per list position, a flat per-row bitset
 * buffer with row offsets, or one list broadcast over every row.
 */
public final class BoolListVector implements Vector {

  private final int rowCount;
  /** The per-position bitsets, each over every row — {@code null} in the other forms. */
  private final @Nullable List<BitSet> columns;
  /**
   * The flat buffer in the offsets form, or the single list in the broadcast form; null for
   * per-position bitsets.
   */
  private final @Nullable BitSet elements;
  private final int @Nullable [] offsets;
  /**
   * -1 marks a form that is not a broadcast; isBroadcast and value() test for a value of 0 or
   * more.
   */
  private final int broadcastSize;
  /**
   * A lazily built cache of the one broadcast list; it is not synchronized.
   */
  private @Nullable TypedValue broadcastValue;

  private BoolListVector(int rowCount, @Nullable List<BitSet> columns, @Nullable BitSet elements,
      int @Nullable [] offsets, int broadcastSize) {
    this.rowCount = rowCount;
    this.columns = columns;
    this.elements = elements;
    this.offsets = offsets;
    this.broadcastSize = broadcastSize;
  }

  /** One bitset per list position, each over every row. */
  public static BoolListVector ofColumns(int rowCount, List<BitSet> columns) {
    // The copy is of the list only; the bitsets are shared with the caller.
    return new BoolListVector(rowCount, List.copyOf(columns), null, null, -1);
  }

  /** A per-row column: the flat per-row bitset buffer with CSR boundaries. */
  public static BoolListVector flattened(int rowCount, int[] offsets, BitSet elements) {
    // offsets[r]..offsets[r+1] spans row r, so n rows need n + 1 bounds; e.g. rows of 2 and 0
    // elements give [0, 2, 2].
    if (offsets.length != rowCount + 1) {
      throw new IllegalArgumentException("offsets must have rowCount + 1 entries, not "
          + offsets.length + " for " + rowCount + " rows");
    }
    return new BoolListVector(rowCount, null, elements, offsets, -1);
  }

  /** A dataset broadcast: every row holds the same {@code size}-element list. */
  public static BoolListVector broadcast(int rowCount, int size, BitSet elements) {
    return new BoolListVector(rowCount, null, elements, null, size);
  }

  public int rowCount() {
    return rowCount;
  }

  /** An estimate of the heap bytes this vector retains (the bitsets and the offsets). */
  public long estimatedBytes() {
    // 64 and 16 are per-object overhead allowances; BitSet.size() counts allocated bits, so the
    // estimate follows capacity, not set bits.
    long bytes = 64L;
    List<BitSet> cols = columns;
    if (cols != null) {
      for (BitSet bits : cols) {
        bytes += bits.size() / 8 + 16;
      }
    }
    BitSet els = elements;
    if (els != null) {
      bytes += els.size() / 8 + 16;
    }
    int[] offs = offsets;
    if (offs != null) {
      bytes += offs.length * 4L + 16;
    }
    return bytes;
  }

  /** Whether the vector is the broadcast-constant tier (one list over every row). */
  public boolean isBroadcast() {
    return broadcastSize >= 0;
  }

  /** Folds each row's list under the quantifier, one answer per row. */
  public BitSet reduce(JoinedRowFold.Quantifier quantifier) {
    return reduce(quantifier, rowCount);
  }

  /** As {@code reduce(quantifier)}, over a run of {@code rows}; a per-row vector answers only its own row count. */
  public BitSet reduce(JoinedRowFold.Quantifier quantifier, int rows) {
    // A broadcast holds one list for any run length, but a per-row vector only knows its own rows.
    if (!isBroadcast() && rows != rowCount) {
      throw new RuleDefinitionException(
          "a per-row list<boolean> over " + rowCount + " rows cannot answer a run of " + rows
              + " rows — quantify it where it is computed, or bind a dataset-level list");
    }
    BitSet out = new BitSet(rows);
    if (columns != null) {
      reduceColumns(quantifier, columns, out);
    } else if (offsets != null) {
      reduceFlattened(quantifier, Objects.requireNonNull(elements), offsets, out);
    } else {
      BitSet bits = Objects.requireNonNull(elements);
      boolean holds = switch (quantifier) {
        case ANY -> !bits.isEmpty();
        // ALL needs every one of the broadcastSize bits set; an empty list (size 0) answers ALL
        // and NONE as true and ANY as false.
        case ALL -> bits.cardinality() == broadcastSize;
        case NONE -> bits.isEmpty();
      };
      if (holds) {
        out.set(0, rows);
      }
    }
    return out;
  }

  /** The lane-wise fold over the per-position column bitsets. */
  private void reduceColumns(
      JoinedRowFold.Quantifier quantifier, List<BitSet> sets, BitSet out) {
    switch (quantifier) {
      case ANY -> {
        for (BitSet column : sets) {
          out.or(column);
        }
      }
      case ALL -> {
        // ALL starts from all-true so that a row with no positions holds vacuously; ANY and NONE
        // start from the empty output.
        out.set(0, rowCount);
        for (BitSet column : sets) {
          out.and(column);
        }
      }
      case NONE -> {
        for (BitSet column : sets) {
          out.or(column);
        }
        // NONE is the inverse of ANY, flipped only over the vector's own rows.
        out.flip(0, rowCount);
      }
    }
  }

  private void reduceFlattened(JoinedRowFold.Quantifier quantifier, BitSet bits, int[] off, BitSet out) {
    for (int row = 0; row < rowCount; row++) {
      int from = off[row];
      int to = off[row + 1];
      boolean holds = switch (quantifier) {
        case ANY -> anyIn(bits, from, to);
        // The first clear bit at or past 'to' means every bit in [from, to) is set; an empty range
        // always holds.
        case ALL -> bits.nextClearBit(from) >= to;
        case NONE -> !anyIn(bits, from, to);
      };
      if (holds) {
        out.set(row);
      }
    }
  }

  private static boolean anyIn(BitSet bits, int from, int to) {
    int next = bits.nextSetBit(from);
    // A set bit after 'to' belongs to a later row, so it does not count.
    return next >= 0 && next < to;
  }

  /** The refusal for a list-boolean function written in condition position. */
  public static String quantifyHint(String function) {
    return function + "(…) over a list answers one boolean per element (a list<boolean>), which is not a"
        + " condition: quantify it with any(…), all(…) or none(…), or bind it ($b: " + function + "(…))"
        + " and quantify the binding";
  }

  /** The binding analog of {@link #quantifyHint}. */
  public static String bindingHint(String binding) {
    return binding + " holds a list<boolean> (one answer per element), which is read only by a"
        + " quantifier: any(" + binding + "), all(" + binding + ") or none(" + binding + ")";
  }

  /** The refusal for a quantifier given an argument it does not take. */
  public static String quantifierArgumentHint(String quantifier) {
    return quantifier + "(…) takes one argument: joined(<condition>), an element-wise predicate over a"
        + " list (is_valid_date(values([X, Y]))) or a $-binding holding such a predicate's answer";
  }

  /** The refusal for a binding passed to a quantifier that holds something other than a predicate's answer. */
  public static String boundArgumentError(String quantifier, String binding, String what) {
    return quantifier + "(" + binding + "): the binding " + binding + " holds " + what
        + ", not a predicate's answer (a list<boolean>, or a condition's true / false per row)"
        + " — a quantifier folds two-valued answers only";
  }

  @Override
  public TypedValue value(int row) {
    if (broadcastSize >= 0) {
      TypedValue cached = broadcastValue;
      if (cached == null) {
        cached = TypedValue.resolved(DataValueType.BOOLEAN,
            booleans(Objects.requireNonNull(elements), 0, broadcastSize));
        broadcastValue = cached;
      }
      return cached;
    }
    if (columns != null) {
      List<Boolean> out = new ArrayList<>(columns.size());
      for (BitSet column : columns) {
        out.add(column.get(row));
      }
      // Each row builds a fresh list reading position p of that row from the p-th bitset.
      return TypedValue.resolved(DataValueType.BOOLEAN, List.copyOf(out));
    }
    int[] off = Objects.requireNonNull(offsets);
    return TypedValue.resolved(DataValueType.BOOLEAN,
        booleans(Objects.requireNonNull(elements), off[row], off[row + 1]));
  }

  private static List<Boolean> booleans(BitSet bits, int from, int to) {
    List<Boolean> out = new ArrayList<>(to - from);
    for (int i = from; i < to; i++) {
      out.add(bits.get(i));
    }
    return List.copyOf(out);
  }

  @Override
  public DataValueType declaredType() {
    return DataValueType.BOOLEAN;
  }
}
