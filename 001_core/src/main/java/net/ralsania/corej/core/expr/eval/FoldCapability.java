package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.JoinedRowFold;
import net.ralsania.corej.core.exec.ScopeVariableEntry;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.TypeExpectations;
import net.ralsania.corej.core.model.CheckCondition;
import net.ralsania.corej.core.model.CheckConditionAll;
import net.ralsania.corej.core.model.CheckConditionAny;
import net.ralsania.corej.core.model.CheckConditionExpression;
import net.ralsania.corej.core.model.CheckConditionNot;
import net.ralsania.corej.core.model.LevelCheck;
import net.ralsania.corej.core.model.Outcome;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.Sensitivity;
import net.ralsania.corej.core.model.VariableRequirement;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Decides whether a rule can fold absent-column findings or collapse empty-column findings into one dataset finding,
 * and reports why a declared {@code Outcome.Message_Folded} cannot apply to it.
 */
public final class FoldCapability {

  /** Most enumerated leaves a census folds exhaustively; beyond it the answer is taken from the leaf classes alone. */
  public static final int ENUMERATION_CAP = 20;

  /** Most distinct branch-killing facts {@link #jointlyReportable} enumerates; beyond it the answer is {@code true}. */
  public static final int TRIGGER_ENUMERATION_CAP = 20;

  private FoldCapability() {}

  /**
   * True when the rule has an empty-family leaf outside Keep_Row_Findings, is RECORD-level and does not read the
   * variable cursor.
   */
  public static boolean collapsible(Rule rule) {
    // All three conditions must hold: refusals reports each one that fails as its own message.
    return !collapsibleLeafNames(rule).isEmpty()
        && rule.getSensitivity() == Sensitivity.RECORD
        && !readsVariableCursor(rule);
  }

  /** True when the Check reads a column that Requirements.Variables does not guarantee present. */
  public static boolean mayAbsentFold(Rule rule) {
    // No prefix is passed, so entries starting with -- are compared as written, the same way Check
    // references are.
    Set<String> guaranteed = guaranteedPresent(rule, null);
    for (CheckConditionExpression ce : authoredConditions(rule)) {
      for (String name : readColumnNames(ce.expr())) {
        // Comparison ignores case, so a reference spelled differently from its requirement entry
        // still counts as guaranteed.
        if (!containsIgnoreCase(guaranteed, name)) {
          return true; // the column may be absent, so it can decide the leaf
        }
      }
    }
    return false;
  }

  /** Every reason a declared {@code Outcome.Message_Folded} does not apply to the rule, or none. */
  public static List<String> refusals(Rule rule) {
    List<String> out = new ArrayList<>();
    Set<String> keep = keepRowFindingsAsWritten(rule.getOutcome());
    // Both routes have to be closed before this refusal applies: no collapsible leaf and no column
    // that could be absent.
    if (collapsibleLeafNames(rule).isEmpty() && !mayAbsentFold(rule)) {
      out.add("Outcome.Message_Folded is declared but the rule can never fold or collapse:"
          + " the Check holds no empty-family leaf (empty / is_missing / not empty) over a plain column reference"
          + (keep.isEmpty() ? "" : " outside Keep_Row_Findings")
          + ", and every column it reads is required present by Requirements.Variables,"
          + " so no absent column can decide it — remove the key, or write the check on the column");
    }
    Sensitivity sensitivity = rule.getSensitivity();
    if (sensitivity != Sensitivity.RECORD) {
      out.add("Outcome.Message_Folded is the message of a RECORD-level rule folded to one dataset finding;"
          + " this rule's Sensitivity is "
          + (sensitivity == null
              ? "undeclared and underived"
              : sensitivity.getJsonValue())
          + ", which never reaches the fold or the collapse — remove the key");
    }
    if (readsVariableCursor(rule)) {
      out.add("Outcome.Message_Folded is declared but the Check reads the variable cursor (varname() / value()"
          + " / a variable-metadata binding), so it is evaluated per variable, where neither fold runs — remove"
          + " the key");
    }
    return out;
  }

  /** Errors for {@code Outcome.Keep_Row_Findings} entries that are empty or name a column the Check does not reference. */
  public static List<String> keepRowFindingsErrors(Rule rule) {
    List<String> out = new ArrayList<>();
    Outcome outcome = rule.getOutcome();
    // A null outcome or a null list gives no errors; blank entries are reported one by one, so
    // duplicates produce repeated messages.
    if (outcome == null || outcome.getKeepRowFindings() == null) return out;
    Set<String> read = new LinkedHashSet<>();
    for (CheckConditionExpression ce : authoredConditions(rule)) {
      read.addAll(referencedColumnNames(ce.expr()));
    }
    for (String entry : outcome.getKeepRowFindings()) {
      if (entry == null || entry.isBlank()) {
        out.add("Outcome.Keep_Row_Findings contains an empty entry");
      } else if (!containsIgnoreCase(read, entry.trim())) {
        out.add("Outcome.Keep_Row_Findings names '" + entry.trim() + "', which the Check does not read"
            + " (compared as written, -- included) — a column the rule never tests cannot keep its row findings");
      }
    }
    return out;
  }

  /**
   * The column names Requirements.Variables guarantees present: every All entry and every single-member Any group,
   * type tag stripped and a leading {@code --} resolved against the prefix.
   */
  public static Set<String> guaranteedPresent(Rule rule, @Nullable String prefix) {
    Set<String> out = new LinkedHashSet<>();
    VariableRequirement required = rule.effectiveVariableRequirement();
    if (required == null) return out;
    if (required.getAll() != null) {
      for (String entry : required.getAll()) {
        out.add(resolvePrefix(gateColumn(entry), prefix));
      }
    }
    if (required.getAnyGroups() != null) {
      for (List<String> group : required.getAnyGroups()) {
        // A group with more than one member guarantees none of its members on its own, so only
        // single-member groups are counted.
        if (group != null && group.size() == 1) {
          out.add(resolvePrefix(gateColumn(group.getFirst()), prefix));
        }
      }
    }
    return out;
  }

  /**
   * Result of {@link #absentTrueCapable}: whether some leaf makes the check TRUE only through an absent column, whether
   * an empty-family leaf over an absent column can leave the verdict undecided, the absent columns read, the largest
   * enumeration and whether the enumeration cap was exceeded.
   */
  public record AbsentFoldCensus(boolean capable, boolean collapsibleByAbsence, Set<String> absentLeafColumns,
      int enumeratedLeaves, boolean capped) {

    public AbsentFoldCensus {
      // Copied so the record cannot be changed through the caller's set, and the iteration order
      // is kept.
      absentLeafColumns = Collections.unmodifiableSet(new LinkedHashSet<>(absentLeafColumns));
    }

    /** True when the rule needs {@code Outcome.Message_Folded}. */
    public boolean demandsKey() {
      return capable || collapsibleByAbsence;
    }
  }

  /** Classifies and enumerates the leaves of every compiled root against the given context. */
  public static AbsentFoldCensus absentTrueCapable(Rule specialised, EvaluationContext ctx) {
    List<Expr> roots = compiledRoots(specialised);
    boolean capable = false;
    boolean collapsible = false;
    Set<String> columns = new LinkedHashSet<>();
    int enumerated = 0;
    boolean capped = false;
    for (Expr root : roots) {
      Census census = new Census(ctx);
      census.classify(root);
      // The largest enumeration over all roots is reported, not the sum.
      enumerated = Math.max(enumerated, census.enumerated.size());
      // the absent columns of every leaf an absent column decides, in leaf order (classes has none)
      for (Expr leaf : census.leaves) {
        if (census.classes.get(leaf) == Census.LeafClass.EVALUATED
            || census.classes.get(leaf) == Census.LeafClass.ENUMERATED_ABSENT) {
          columns.addAll(census.absentColumnsOf(leaf));
        }
      }
      // Past the cap the leaves are not enumerated; a single absent-decided leaf is taken as
      // enough, which can only overstate capable and collapsible and never understate them.
      if (census.enumerated.size() > ENUMERATION_CAP) {
        capped = true;
        // too many leaves to enumerate: any absent-decided leaf counts
        capable |= census.anyAbsentLeaf(false);
        collapsible |= census.anyAbsentLeaf(true);
      } else {
        Census.Verdicts verdicts = census.verdicts(root);
        capable |= verdicts.absentTrue();
        // Collapse needs an assignment whose verdict stays open together with an empty-family leaf
        // that an absent column decides; an UNKNOWN on its own is not enough.
        collapsible |= verdicts.unknown() && census.anyAbsentLeaf(true);
      }
    }
    // columns is in leaf order, which the record keeps; Set.copyOf would lose it.
    return new AbsentFoldCensus(capable, collapsible, columns, enumerated, capped);
  }

  /**
   * Per-column verdicts of the check with that column's empty-family leaves set TRUE, for the live columns whose blank
   * does not fold the check FALSE.
   */
  public record Triggers(Map<String, BroadcastFold.Verdict> blank) {
    public Triggers {
      // Copied to keep the column order set in triggers and to block later changes.
      blank = Collections.unmodifiableMap(new LinkedHashMap<>(blank));
    }

    public boolean any() {
      return !blank.isEmpty();
    }
  }

  public static Triggers triggers(Rule specialised, EvaluationContext ctx, Set<String> keepRowFindings) {
    Map<String, BroadcastFold.Verdict> blank = new LinkedHashMap<>();
    List<Expr> roots = compiledRoots(specialised);
    for (Expr root : roots) {
      EmptyColumnCollapse.LiveLeaves acc =
          liveLeaves(root, keepRowFindings, leaf -> gatedPresenceFact(leaf, ctx));
      // A root whose branch-killing facts can never leave a jointly reportable blank is skipped
      // entirely, even when it has live leaves.
      if (!jointlyReportable(root, ctx, keepRowFindings)) continue;
      for (String x : acc.columns) {
        // Roots are checked in order, and the first root that gives a column a non-FALSE verdict
        // keeps it.
        if (blank.containsKey(x)) continue;
        BroadcastFold.Verdict v = foldWith(root, leaf -> blankLeafVerdict(leaf, x));
        // Only a verdict that is certainly FALSE is dropped; UNKNOWN is kept because the blank may
        // still fire the check.
        if (v != BroadcastFold.Verdict.FALSE) blank.put(x, v); // FALSE: a blank x never fires the check
      }
    }
    return new Triggers(blank);
  }

  /** The live empty-family leaves of a root, with branches folded under the given presence verdict. */
  private static EmptyColumnCollapse.LiveLeaves liveLeaves(
      Expr root, Set<String> keepRowFindings, Function<Expr, BroadcastFold.Verdict> presence) {
    EmptyColumnCollapse.LiveLeaves acc = new EmptyColumnCollapse.LiveLeaves();
    // Every column is treated as TRUE for liveness, so only the branch folds under the presence
    // function decide which leaves are pruned.
    EmptyColumnCollapse.collectLive(root, false, keepRowFindings, (c, name) -> BroadcastFold.Verdict.TRUE,
        branch -> foldWith(branch, presence), acc);
    return acc;
  }

  /**
   * True when some assignment of the branch-killing facts leaves live leaves whose blanks together do not fold the
   * check FALSE; true outright when there are too many facts to enumerate.
   */
  private static boolean jointlyReportable(Expr root, EvaluationContext ctx, Set<String> keepRowFindings) {
    Map<String, Expr> facts = new LinkedHashMap<>(); // printed fact → a representative leaf
    collectBranchKillers(root, ctx, facts);
    // Above the cap there are more than 2^20 assignments to try, so the answer is taken as
    // reportable without enumerating.
    if (facts.size() > TRIGGER_ENUMERATION_CAP) {
      return true;
    }
    List<String> keys = List.copyOf(facts.keySet());
    // Each bit i of the mask is the truth of facts key i, so with the cap at 20 there are at most
    // 2^20 assignments and the shift stays inside an int.
    for (int bits = 0; bits < (1 << keys.size()); bits++) {
      int assignment = bits;
      Function<Expr, BroadcastFold.Verdict> presence = leaf -> {
        // The leaf is matched to its fact by printed form, so two separate leaves that print the
        // same share one bit and always take the same value.
        int i = keys.indexOf(ExpressionPrinter.print(leaf));
        // A printed form outside the enumerated keys keeps its gated presence fact, which is
        // UNKNOWN for anything but a row-level var_ exists call.
        if (i < 0 || facts.get(keys.get(i)) == null) {
          return gatedPresenceFact(leaf, ctx); // not an enumerated fact
        }
        return (assignment & (1 << i)) != 0 ? BroadcastFold.Verdict.TRUE : BroadcastFold.Verdict.FALSE;
      };
      // The live leaves are worked out again under each assignment, because a branch-killing fact
      // set FALSE can prune the leaves below it.
      Set<String> live = liveLeaves(root, keepRowFindings, presence).columns;
      if (live.isEmpty()) continue;
      // Every live column is blanked at once; any leaf still UNKNOWN falls back to the presence
      // assignment, so only the joint blank plus the assumed facts decide the fold.
      BroadcastFold.Verdict joint = foldWith(root, leaf -> {
        BroadcastFold.Verdict v = blankLeafVerdict(leaf, live);
        return v != BroadcastFold.Verdict.UNKNOWN ? v : presence.apply(leaf);
      });
      // A single assignment that leaves the check TRUE or UNKNOWN is enough to report, so the loop
      // stops at the first one.
      if (joint != BroadcastFold.Verdict.FALSE) return true;
    }
    return false;
  }

  /**
   * The enumerated leaves that can kill a branch, deduplicated by printed form. A {@code var_} exists call whose
   * presence fact is already known is skipped.
   */
  private static void collectBranchKillers(Expr root, EvaluationContext ctx, Map<String, Expr> out) {
    Census census = new Census(ctx);
    census.classify(root);
    for (Expr leaf : census.enumerated) {
      // ENUMERATED_ABSENT leaves are left out because an absent column already decides them; only
      // leaves that read no absent column are free facts.
      if (census.classes.get(leaf) != Census.LeafClass.ENUMERATED) continue;
      // A var_ exists call over a fixed row-level column already folds to a known presence, so
      // giving it an enumeration bit would let the search contradict the dataset.
      if (leaf instanceof Expr.Call c
          && BroadcastFold.isExistsCall(c)
          && c.name().startsWith("var_")
          && gatedPresenceFact(c, ctx) != BroadcastFold.Verdict.UNKNOWN) {
        continue;
      }
      out.putIfAbsent(ExpressionPrinter.print(leaf), leaf);
    }
  }

  /** The compiled check roots, falling back to the authored conditions when none are compiled. */
  static List<Expr> compiledRoots(Rule specialised) {
    List<Expr> roots = new ArrayList<>();
    // When level expressions are compiled, the single check expression is ignored, even if it is
    // also set.
    if (specialised.getCheckLevelExprs() != null) {
      roots.addAll(specialised.getCheckLevelExprs().values());
    } else if (specialised.getCheckExpr() != null) {
      roots.add(specialised.getCheckExpr());
    }
    // An empty compiled map counts the same as none and falls back to the authored conditions.
    if (roots.isEmpty()) {
      for (CheckConditionExpression ce : authoredConditions(specialised)) {
        roots.add(ce.expr());
      }
    }
    return roots;
  }

  /**
   * Folds a {@code var_} exists call over a fixed, non-wildcard, row-level column name; UNKNOWN for any other leaf.
   */
  private static BroadcastFold.Verdict gatedPresenceFact(Expr leaf, EvaluationContext ctx) {
    if (leaf instanceof Expr.Call c && BroadcastFold.isExistsCall(c) && c.name().startsWith("var_")) {
      // Only the first argument names the column; a literal counts only when its value is a
      // String.
      String name = switch (c.args().get(0)) {
        case Expr.Ref r -> r.name();
        case Expr.Lit lit when lit.value() instanceof String str -> str;
        default -> null;
      };
      // Interpolated or wildcard names have no fixed column, so their presence cannot be folded.
      if (name == null || name.contains("${") || name.indexOf('*') >= 0) return BroadcastFold.Verdict.UNKNOWN;
      // Only row-level columns are folded here; dataset-level or absent bindings are left to the
      // census.
      if (BroadcastFold.bindColumnLevel(name, ctx) != BroadcastFold.BindColumnLevel.ROW) return BroadcastFold.Verdict.UNKNOWN;
      return BroadcastFold.fold(c, ctx, false, true);
    }
    return BroadcastFold.Verdict.UNKNOWN;
  }

  /** TRUE for an empty-family leaf over the given column, else UNKNOWN. */
  private static BroadcastFold.Verdict blankLeafVerdict(Expr leaf, String x) {
    return blankLeafVerdict(leaf, Set.of(x));
  }

  private static BroadcastFold.Verdict blankLeafVerdict(Expr leaf, Set<String> columns) {
    if (leaf instanceof Expr.Call c) {
      String name = EmptyColumnCollapse.plainColumnLeaf(c);
      if (name != null && containsIgnoreCase(columns, name)) return BroadcastFold.Verdict.TRUE;
    }
    return BroadcastFold.Verdict.UNKNOWN;
  }

  /** Three-valued fold of And/Or/Not with the given per-leaf verdict. */
  private static BroadcastFold.Verdict foldWith(Expr e, Function<Expr, BroadcastFold.Verdict> leaf) {
    return switch (e) {
      // Three-valued And: any FALSE gives FALSE, otherwise any UNKNOWN gives UNKNOWN, otherwise
      // TRUE.
      case Expr.And a -> {
        boolean unknown = false;
        for (Expr p : a.parts()) {
          BroadcastFold.Verdict v = foldWith(p, leaf);
          if (v == BroadcastFold.Verdict.FALSE) {
            yield BroadcastFold.Verdict.FALSE;
          }
          unknown |= v == BroadcastFold.Verdict.UNKNOWN;
        }
        yield unknown ? BroadcastFold.Verdict.UNKNOWN : BroadcastFold.Verdict.TRUE;
      }
      // Three-valued Or: any TRUE gives TRUE, otherwise any UNKNOWN gives UNKNOWN, otherwise
      // FALSE.
      case Expr.Or o -> {
        boolean unknown = false;
        for (Expr p : o.parts()) {
          BroadcastFold.Verdict v = foldWith(p, leaf);
          if (v == BroadcastFold.Verdict.TRUE) {
            yield BroadcastFold.Verdict.TRUE;
          }
          unknown |= v == BroadcastFold.Verdict.UNKNOWN;
        }
        yield unknown ? BroadcastFold.Verdict.UNKNOWN : BroadcastFold.Verdict.FALSE;
      }
      case Expr.Not n -> switch (foldWith(n.inner(), leaf)) {
        case TRUE -> BroadcastFold.Verdict.FALSE;
        case FALSE -> BroadcastFold.Verdict.TRUE;
        case UNKNOWN -> BroadcastFold.Verdict.UNKNOWN;
      };
      default -> leaf.apply(e);
    };
  }

  /**
   * The evaluation context the census classifies leaves against: the table, the rule's numeric expectations, the
   * domain prefix and the rule's evaluation domain.
   */
  public static EvaluationContext censusContext(Rule specialised, IDataTable table, String prefix) {
    TypeExpectations expectations = TypeExpectations.forRule(specialised);
    return EvaluationContext.builder()
        .table(table)
        .numericExpectedColumns(expectations.numericDefaultColumns())
        .numericExpectedDynamicSites(expectations.numericDynamicSites())
        .domainPrefix(prefix)
        .variableWildcardPrefix(prefix)
        .domainName(table.getMetaData().getName())
        .evaluationDomain(specialised.getEvaluationDomain())
        .build();
  }

  /** Leaf classification and exhaustive enumeration for one compiled predicate. */
  private static final class Census {

    private final EvaluationContext ctx;

    /** How a leaf is decided: see {@link #classifyLeaf}. */
    enum LeafClass {
      EVALUATED, // evaluated natively; an absent column decides it
      UNDECIDED, // reads a present column or the variable cursor
      ENUMERATED, // enumerated; reads no absent column
      ENUMERATED_ABSENT // enumerated; reads an absent column
    }

    /** Leaf classes by identity; And/Or/Not are recursed, never leaves. */
    private final IdentityHashMap<Expr, LeafClass> classes = new IdentityHashMap<>();

    /** Native verdicts of the EVALUATED leaves. */
    private final IdentityHashMap<Expr, Boolean> evaluated = new IdentityHashMap<>();

    /** Enumerated leaves, in the order of their assignment bits. */
    private final List<Expr> enumerated = new ArrayList<>();

    /** Every leaf, in the order classify meets it. */
    private final List<Expr> leaves = new ArrayList<>();

    Census(EvaluationContext ctx) {
      this.ctx = ctx;
    }

    void classify(Expr e) {
      switch (e) {
        case Expr.And a -> a.parts().forEach(this::classify);
        case Expr.Or o -> o.parts().forEach(this::classify);
        case Expr.Not n -> classify(n.inner());
        default -> {
          LeafClass c = classifyLeaf(e);
          classes.put(e, c);
          leaves.add(e);
          if (c == LeafClass.ENUMERATED || c == LeafClass.ENUMERATED_ABSENT) enumerated.add(e);
        }
      }
    }

    /**
     * Evaluates natively a supported leaf that a dataset-absent column decides, leaves undecided a leaf reading a
     * present column or the variable cursor, and enumerates the rest.
     */
    private LeafClass classifyLeaf(Expr leaf) {
      // Native evaluation is used only when a dataset-absent column decides the leaf, so the
      // stored Boolean holds for every row.
      if (BroadcastFold.absentColumnLeafLevel(leaf, ctx) == BroadcastFold.AbsentLeafLevel.DATASET_WITH_ABSENT
          && NativeExprEvaluator.isSupported(leaf)) {
        evaluated.put(leaf, NativeExprEvaluator.evaluateBroadcast(leaf, ctx));
        return LeafClass.EVALUATED;
      }
      // This test comes after the native check, so a leaf that both reads a present column and is
      // decided by an absent one is still EVALUATED.
      if (readsPresentOrCursor(leaf)) return LeafClass.UNDECIDED;
      boolean absent = !absentColumnsOf(leaf).isEmpty();
      return absent ? LeafClass.ENUMERATED_ABSENT : LeafClass.ENUMERATED;
    }

    /** The non-wildcard columns the leaf reads that are absent from the dataset. */
    Set<String> absentColumnsOf(Expr leaf) {
      Set<String> out = new LinkedHashSet<>();
      for (String name : readColumnNames(leaf)) {
        // Wildcard names match many columns, so none counts as a single absent column.
        if (name.indexOf('*') < 0
            && BroadcastFold.bindColumnLevel(name, ctx) == BroadcastFold.BindColumnLevel.DATASET_ABSENT) {
          out.add(name);
        }
      }
      return out;
    }

    /**
     * True when some leaf is decided by an absent column.
     *
     * @param emptyFamilyOnly true to count only empty-family leaves
     */
    boolean anyAbsentLeaf(boolean emptyFamilyOnly) {
      for (Map.Entry<Expr, LeafClass> e : classes.entrySet()) {
        boolean absentDecided = e.getValue() == LeafClass.EVALUATED || e.getValue() == LeafClass.ENUMERATED_ABSENT;
        boolean emptyFamily = e.getKey() instanceof Expr.Call c
            && EmptyColumnCollapse.plainColumnLeaf(c) != null;
        if (absentDecided && (!emptyFamilyOnly || emptyFamily)) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when the term reads a row-level present column, a wildcard column, a matched flag or a builtin, calls a
     * quantifier, or reads the variable cursor through a nullary {@code value()} / {@code varname()}. Exists calls read
     * nothing; broadcast column predicates and whole-column verdict calls are walked through their arguments only.
     */
    private boolean readsPresentOrCursor(Expr e) {
      return switch (e) {
        case Expr.Ref r ->
            switch (r.kind()) {
              // Only row-level bindings count as present here; dataset-level or absent columns
              // leave the leaf open to enumeration.
              case COLUMN, DOTTED_REF -> BroadcastFold.bindColumnLevel(r.name(), ctx) == BroadcastFold.BindColumnLevel.ROW;
              case OPERATION_REF -> false;
              case WILDCARD_COLUMN, MATCHED_FLAG, BUILTIN -> true;
            };
        case Expr.Lit lit ->
            lit.kind() == Expr.LitKind.LIST
                && lit.value() instanceof List<?> items
                && items.stream().anyMatch(i -> i instanceof Expr x && readsPresentOrCursor(x));
        case Expr.Not n -> readsPresentOrCursor(n.inner());
        case Expr.And a -> a.parts().stream().anyMatch(this::readsPresentOrCursor);
        case Expr.Or o -> o.parts().stream().anyMatch(this::readsPresentOrCursor);
        case Expr.Binary b -> readsPresentOrCursor(b.left()) || readsPresentOrCursor(b.right());
        case Expr.Call c -> {
          String name = c.name();
          boolean cursorNullary =
              ("value".equals(name) || "varname".equals(name)) && c.args().isEmpty() && c.kwargs().isEmpty();
          if (cursorNullary || JoinedRowFold.isQuantifier(name)) {
            yield true;
          }
          // Exists calls test presence and not row values; broadcast and whole-column calls skip
          // their kwargs, and every other call walks both args and kwargs.
          yield BroadcastFold.isExistsCall(c)
              ? false
              : BroadcastFold.isBroadcastColumnPredicate(c) || BroadcastFold.isWholeColumnVerdictCall(c)
                  ? c.args().stream().anyMatch(this::readsPresentOrCursor)
                  : c.args().stream().anyMatch(this::readsPresentOrCursor)
                      || c.kwargs().values().stream().anyMatch(this::readsPresentOrCursor);
        }
      };
    }

    /** Whether some assignment is TRUE only through absent-decided leaves, and whether some assignment is UNKNOWN. */
    record Verdicts(boolean absentTrue, boolean unknown) {}

    /** Folds the predicate under every assignment of the enumerated leaves. */
    Verdicts verdicts(Expr root) {
      boolean[] found = new boolean[2]; // [0] absent-true, [1] unknown
      assign(root, 0, 0L, found);
      return new Verdicts(found[0], found[1]);
    }

    /** Sets each enumerated leaf FALSE, then TRUE, and folds every complete assignment. */
    private void assign(Expr root, int leaf, long bits, boolean[] found) {
      // Each complete assignment gets folded twice, once with every leaf known and once with the
      // absent-decided leaves blinded; a TRUE that is lost under blinding must have come from an
      // absent column.
      if (leaf == enumerated.size()) {
        BroadcastFold.Verdict full = fold(root, bits, false);
        if (full == BroadcastFold.Verdict.TRUE) {
          // TRUE that no longer holds once the absent-decided leaves are blinded
          BroadcastFold.Verdict blind = fold(root, bits, true);
          if (blind != BroadcastFold.Verdict.TRUE) found[0] = true;
        }
        found[1] |= full == BroadcastFold.Verdict.UNKNOWN;
        return;
      }
      // Recursion fixes leaf i FALSE and then TRUE, giving 2^n assignments; verdicts only runs
      // when n <= ENUMERATION_CAP, so at most 2^20 complete folds happen and the long mask never
      // runs out of bits.
      assign(root, leaf + 1, bits, found);
      assign(root, leaf + 1, bits | (1L << leaf), found);
    }

    /**
     * Fold with the enumerated leaves assigned from {@code bits}; with {@code blind}, EVALUATED and ENUMERATED_ABSENT
     * leaves fold UNKNOWN.
     */
    private BroadcastFold.Verdict fold(Expr e, long bits, boolean blind) {
      return switch (e) {
        case Expr.And a -> {
          boolean unknown = false;
          for (Expr p : a.parts()) {
            BroadcastFold.Verdict v = fold(p, bits, blind);
            if (v == BroadcastFold.Verdict.FALSE) {
              yield BroadcastFold.Verdict.FALSE;
            }
            unknown |= v == BroadcastFold.Verdict.UNKNOWN;
          }
          yield unknown ? BroadcastFold.Verdict.UNKNOWN : BroadcastFold.Verdict.TRUE;
        }
        case Expr.Or o -> {
          boolean unknown = false;
          for (Expr p : o.parts()) {
            BroadcastFold.Verdict v = fold(p, bits, blind);
            if (v == BroadcastFold.Verdict.TRUE) {
              yield BroadcastFold.Verdict.TRUE;
            }
            unknown |= v == BroadcastFold.Verdict.UNKNOWN;
          }
          yield unknown ? BroadcastFold.Verdict.UNKNOWN : BroadcastFold.Verdict.FALSE;
        }
        case Expr.Not n -> switch (fold(n.inner(), bits, blind)) {
          case TRUE -> BroadcastFold.Verdict.FALSE;
          case FALSE -> BroadcastFold.Verdict.TRUE;
          case UNKNOWN -> BroadcastFold.Verdict.UNKNOWN;
        };
        default ->
            switch (Objects.requireNonNull(classes.get(e), "unclassified leaf")) {
              case EVALUATED -> blind
                  ? BroadcastFold.Verdict.UNKNOWN
                  : (Boolean.TRUE.equals(evaluated.get(e)) ? BroadcastFold.Verdict.TRUE : BroadcastFold.Verdict.FALSE);
              case UNDECIDED -> BroadcastFold.Verdict.UNKNOWN;
              // The bit position is the leaf's index in enumerated, which matches the order
              // classify added it; indexOf compares with equals, so two equal leaf objects read
              // the same bit.
              case ENUMERATED -> ((bits >> enumerated.indexOf(e)) & 1L) == 1
                  ? BroadcastFold.Verdict.TRUE
                  : BroadcastFold.Verdict.FALSE;
              case ENUMERATED_ABSENT -> blind
                  ? BroadcastFold.Verdict.UNKNOWN
                  : (((bits >> enumerated.indexOf(e)) & 1L) == 1
                      ? BroadcastFold.Verdict.TRUE
                      : BroadcastFold.Verdict.FALSE);
            };
      };
    }
  }

  /** The empty-family leaf columns the Check tests, less those Keep_Row_Findings names. */
  private static Set<String> collapsibleLeafNames(Rule rule) {
    Set<String> keep = keepRowFindingsAsWritten(rule.getOutcome());
    Set<String> leaves = new LinkedHashSet<>();
    for (CheckConditionExpression ce : authoredConditions(rule)) {
      for (String name : plainColumnLeafNames(ce.expr())) {
        // Keep_Row_Findings is matched as written, ignoring case, so an entry starting with --
        // only takes out a leaf that is written the same way.
        if (!containsIgnoreCase(keep, name)) {
          leaves.add(name);
        }
      }
    }
    return leaves;
  }

  /** True when the rule's evaluation domain iterates the variable cursor. */
  private static boolean readsVariableCursor(Rule rule) {
    Domain domain = rule.getEvaluationDomain();
    return domain != null && domain.varCursor();
  }

  /**
   * The columns of the empty-family leaves over plain column references; quantifiers and calls reading another table
   * are not walked.
   */
  public static Set<String> plainColumnLeafNames(Expr e) {
    Set<String> out = new LinkedHashSet<>();
    collectLeafNames(e, out);
    return out;
  }

  private static void collectLeafNames(Expr e, Set<String> out) {
    switch (e) {
      case Expr.Not n -> collectLeafNames(n.inner(), out);
      case Expr.And a -> a.parts().forEach(p -> collectLeafNames(p, out));
      case Expr.Or o -> o.parts().forEach(p -> collectLeafNames(p, out));
      case Expr.Binary b -> {
        collectLeafNames(b.left(), out);
        collectLeafNames(b.right(), out);
      }
      case Expr.Call c -> {
        // A quantifier or a call that reads another table is not walked at all, and neither are
        // its arguments.
        if (JoinedRowFold.isQuantifier(c.name()) || EmptyColumnCollapse.readsAnotherTable(c)) {
          break;
        }
        String name = EmptyColumnCollapse.plainColumnLeaf(c);
        if (name != null) {
          out.add(name);
        }
        c.args().forEach(a -> collectLeafNames(a, out));
        c.kwargs().values().forEach(a -> collectLeafNames(a, out));
      }
      case Expr.Lit lit -> {
        if (lit.kind() == Expr.LitKind.LIST) {
          ((List<?>) lit.value()).forEach(item -> collectLeafNames((Expr) item, out));
        }
      }
      default -> {}
    }
  }

  /** Column, wildcard-column and dotted references anywhere in the predicate. */
  public static Set<String> referencedColumnNames(Expr e) {
    Set<String> out = new LinkedHashSet<>();
    collectReferences(e, out, false);
    return out;
  }

  /**
   * The column references whose values the predicate reads: arguments of exists calls and broadcast column predicates
   * are skipped.
   */
  public static Set<String> readColumnNames(Expr e) {
    Set<String> out = new LinkedHashSet<>();
    collectReferences(e, out, true);
    return out;
  }

  private static void collectReferences(Expr e, Set<String> out, boolean readsOnly) {
    switch (e) {
      case Expr.Ref r -> {
        if (r.kind() == OperandKind.COLUMN
            || r.kind() == OperandKind.WILDCARD_COLUMN
            || r.kind() == OperandKind.DOTTED_REF) {
          out.add(r.name());
        }
      }
      case Expr.Not n -> collectReferences(n.inner(), out, readsOnly);
      case Expr.And a -> a.parts().forEach(p -> collectReferences(p, out, readsOnly));
      case Expr.Or o -> o.parts().forEach(p -> collectReferences(p, out, readsOnly));
      case Expr.Binary b -> {
        collectReferences(b.left(), out, readsOnly);
        collectReferences(b.right(), out, readsOnly);
      }
      case Expr.Call c -> {
        // With readsOnly, only references whose row values are read are counted, so a column
        // tested only for existence does not make mayAbsentFold true.
        if (readsOnly && (BroadcastFold.isExistsCall(c) || BroadcastFold.isBroadcastColumnPredicate(c))) {
          break; // no row value of these arguments is read
        }
        c.args().forEach(a -> collectReferences(a, out, readsOnly));
        c.kwargs().values().forEach(a -> collectReferences(a, out, readsOnly));
      }
      case Expr.Lit lit -> {
        if (lit.kind() == Expr.LitKind.LIST) {
          ((List<?>) lit.value()).forEach(item -> collectReferences((Expr) item, out, readsOnly));
        }
      }
    }
  }

  static List<CheckConditionExpression> authoredConditions(Rule rule) {
    List<CheckConditionExpression> out = new ArrayList<>();
    for (LevelCheck level : rule.effectiveCheckLevels().values()) {
      collectExpressions(level.condition(), out);
    }
    return out;
  }

  private static void collectExpressions(@Nullable CheckCondition condition, List<CheckConditionExpression> out) {
    switch (condition) {
      // A null condition adds nothing, so a level without a condition adds no roots.
      case null -> {}
      case CheckConditionExpression ce -> out.add(ce);
      case CheckConditionAll all -> all.getConditions().forEach(c -> collectExpressions(c, out));
      case CheckConditionAny any -> any.getConditions().forEach(c -> collectExpressions(c, out));
      case CheckConditionNot not -> collectExpressions(not.getCondition(), out);
    }
  }

  /** Keep_Row_Findings entries trimmed, blank ones dropped, with no prefix resolution. */
  static Set<String> keepRowFindingsAsWritten(@Nullable Outcome outcome) {
    Set<String> out = new LinkedHashSet<>();
    if (outcome != null && outcome.getKeepRowFindings() != null) {
      for (String entry : outcome.getKeepRowFindings()) {
        if (entry != null && !entry.isBlank()) {
          out.add(entry.trim());
        }
      }
    }
    return out;
  }

  static boolean containsIgnoreCase(Collection<String> names, String name) {
    for (String n : names) {
      if (n.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /** A requirement entry, trimmed and with its type tag stripped. */
  private static String gateColumn(String entry) {
    return ScopeVariableEntry.withoutTypeTag(entry.trim());
  }

  /** Replaces a leading {@code --} with the prefix, when a prefix is given. */
  private static String resolvePrefix(String entry, @Nullable String prefix) {
    // Example: with prefix "AB", "--SEQ" becomes "ABSEQ"; with a null prefix the entry is returned
    // unchanged.
    return prefix != null && entry.startsWith("--") ? prefix + entry.substring(2) : entry;
  }
}
