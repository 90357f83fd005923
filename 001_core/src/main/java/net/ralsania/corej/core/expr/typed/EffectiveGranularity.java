package net.ralsania.corej.core.expr.typed;

import java.util.LinkedHashSet;
import java.util.Set;

import net.ralsania.corej.core.model.Sensitivity;

/**
 * The granularity a reference is graded on, its cursor, and whether the
 * derived level ranks below the declared one.
 */
public record EffectiveGranularity(Granularity granularity, Cursor cursor, boolean coarsened) {

  /**
   * Derives the effective granularity from the rule's {@code declared}
   * sensitivity and the derived {@link Level}. {@code declaredKeys} are used
   * only when the derived level ranks above the declared one.
   */
  public static EffectiveGranularity of(Sensitivity declared, Set<String> declaredKeys, Level derived) {
    int declaredRank = rank(declared);
    Granularity d = derived.granularity();
    // Lower rank is coarser: a derived level at or under the declaration wins, e.g. derived rank 1
    // against declared 2 is kept and marked coarsened.
    if (d.rank() <= declaredRank) {
      // The derived level ranks at or below the declaration: use it, and mark it
      // coarsened when strictly below.
      return new EffectiveGranularity(d, derived.cursor(), d.rank() < declaredRank);
    }
    // The derived level ranks above the declaration: use the declared granularity.
    return new EffectiveGranularity(declaredGranularity(declared, declaredKeys), derived.cursor(), false);
  }

  private static int rank(Sensitivity declared) {
    return switch (declared) {
      case STUDY -> Granularity.Simple.STUDY.rank();
      case DATASET -> Granularity.Simple.DATASET.rank();
      // GROUP has no Simple constant, so its rank is fixed at 2, between DATASET and RECORD.
      case GROUP -> 2;
      case RECORD -> Granularity.Simple.RECORD.rank();
    };
  }

  private static Granularity declaredGranularity(Sensitivity declared, Set<String> declaredKeys) {
    return switch (declared) {
      case STUDY -> Granularity.Simple.STUDY;
      case DATASET -> Granularity.Simple.DATASET;
      // A group with no keys grades as the whole dataset; the keys are copied so later changes to
      // the caller's set do not reach it.
      case GROUP -> declaredKeys.isEmpty()
          ? Granularity.Simple.DATASET
          : new Granularity.Group(new LinkedHashSet<>(declaredKeys));
      case RECORD -> Granularity.Simple.RECORD;
    };
  }
}
