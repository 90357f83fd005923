package net.ralsania.corej.core.expr.typed;

import java.util.Set;

/**
 * Where findings are keyed: the whole study, one dataset, a group of records sharing key columns, or one record.
 * A lower rank is coarser.
 */
public sealed interface Granularity permits Granularity.Simple, Granularity.Group {

  /** STUDY 0, DATASET 1, a group 2, RECORD 3. */
  int rank();

  /** The granularities that need no keys. A group has its own type, since it carries its key columns. */
  enum Simple implements Granularity {
    STUDY(0),
    DATASET(1),
    /**
     * RECORD is 3, not 2, because a Group takes rank 2 between DATASET and RECORD.
     */
    RECORD(3);

    private final int rank;

    Simple(int aRank) {
      rank = aRank;
    }

    @Override
    public int rank() {
      return rank;
    }
  }

  /** The records sharing the values of the key columns. */
  record Group(Set<String> keys) implements Granularity {
    @Override
    public int rank() {
      // Every group ranks 2 whatever its keys, so two groups with different key columns rank
      // equal.
      return 2;
    }
  }
}
