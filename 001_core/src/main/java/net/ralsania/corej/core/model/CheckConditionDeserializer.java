package net.ralsania.corej.core.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * Deserializes a check-condition node into the matching {@link CheckCondition} variant, dispatching
 * on which key it carries — {@code all}, {@code any}, {@code not}, or {@code expression} — and
 * recursing so {@code all}/{@code any} hold a list of conditions and {@code not} holds exactly one.
 * The {@code expression} leaf is compiled with {@link CheckExpressionParser} into an {@link Expr}.
 *
 * <p>Level maps, the retired operator-leaf form, stray keys beside the dispatch key, and nodes with
 * no recognised key are all rejected with a named input-mismatch error.
 */
public class CheckConditionDeserializer extends StdDeserializer<CheckCondition> {

  private static final long serialVersionUID = 1L;

  public CheckConditionDeserializer() {
    super(CheckCondition.class);
  }

  /**
   * The dispatch keys in dispatch order. The first of these a node carries is its dispatch key, so
   * the order is a deterministic tie-break for a node carrying more than one.
   */
  static final List<String> DISPATCH_ORDER = List.of("all", "any", "not", "expression");

  /** The shape every condition must have, as named in the stray-key error. */
  static final String CONDITION_SHAPE =
      "a condition carries exactly one of all/any/not/expression";

  /**
   * The dispatch key a condition {@code node} carries, or {@code null} when it carries none of
   * {@code all}/{@code any}/{@code not}/{@code expression} or is not an object at all.
   */
  static @Nullable String dispatchKey(@Nullable JsonNode node) {
    if (node == null || !node.isObject()) return null;
    // The first match in DISPATCH_ORDER wins, so a node with both all and not dispatches as all
    // and reports not as stray.
    for (String key : DISPATCH_ORDER) if (node.has(key)) return key;
    return null;
  }

  /** Every stray key of {@code node} at any depth, each message naming its place below {@code path}. */
  static List<String> strayKeys(@Nullable JsonNode node, String path) {
    // The root gets no extra candidates or present keys; nested calls always pass empty sets too.
    return strayKeys(node, path, Set.of(), Set.of());
  }

  /**
   * As {@link #strayKeys(JsonNode, String)}, with extra hint candidates and extra present keys for the
   * root node only.
   */
  static List<String> strayKeys(@Nullable JsonNode node, String path, Set<String> rootCandidates,
      Set<String> rootPresent) {
    List<String> out = new ArrayList<>();
    collectStray(node, path, out, rootCandidates, rootPresent);
    return out;
  }

  /** The dispatch keys as a set, the base of every did-you-mean candidate set. */
  private static final Set<String> DISPATCH_KEYS = Set.copyOf(DISPATCH_ORDER);

  /**
   * Collects every stray key of a condition {@code node}, at any depth, into {@code out}. A node with
   * a dispatch key reports each key beside it and recurses into the {@code not} condition or the
   * {@code all}/{@code any} list; the {@code expression} leaf is not entered. A node with no dispatch
   * key, no {@code operator} and no check levels is reported as carrying no condition key.
   *
   * <p>Each stray carries a did-you-mean hint against the dispatch keys plus {@code extraCandidates},
   * given the node's own keys plus {@code extraPresent}.
   */
  private static void collectStray(
      @Nullable JsonNode node,
      String path,
      List<String> out,
      Set<String> extraCandidates,
      Set<String> extraPresent) {
    if (node == null || !node.isObject()) return;
    // Fresh sets per node so the root extras never leak into the hints of nested conditions.
    Set<String> candidates = new HashSet<>(DISPATCH_KEYS);
    candidates.addAll(extraCandidates);
    Set<String> present = new HashSet<>(extraPresent);
    // The node's own keys count as present, so a hint never suggests a key the node already has.
    node.fieldNames().forEachRemaining(present::add);
    String dispatch = dispatchKey(node);
    if (dispatch == null) {
      // No dispatch key.
      // An operator-leaf condition is left to deserializeNode's own rejection.
      if (node.has("operator")) return;
      // A check-level map is the Rule `Check:` grammar, not a condition — left to deserializeNode's
      // own rejection.
      if (!RuleCheckDeserializer.levelNames(node).isEmpty()) return;
      // Every key is stray here; each gets a did-you-mean hint against the names this node has.
      List<String> keys = new ArrayList<>();
      node.fieldNames().forEachRemaining(keys::add);
      StringBuilder msg = new StringBuilder("no condition key under '")
          .append(path)
          .append("' — found ")
          .append(keys);
      for (String key : keys) {
        String hint = KeyHint.nearest(key, candidates, present, Set.of());
        if (hint != null) msg.append("; '").append(key).append("': did you mean '").append(hint).append("'?");
      }
      // One message per node lists all its keys, so a node with three bad keys adds one entry, not
      // three.
      out.add(msg.toString());
      return;
    }
    // Keys beside the dispatch key are reported one message each, then recursion still continues
    // into the dispatched value.
    for (String key : ownStrayKeys(node, dispatch))
      out.add("unknown key '" + key + "' under '" + path + "'" + KeyHint.clause(key, candidates, present, Set.of()));
    JsonNode inner = node.get(dispatch);
    // Only not and all/any are entered; an expression value is a string leaf with no nested keys.
    if ("not".equals(dispatch)) { // a single condition

      collectStray(inner, path + ".not", out, Set.of(), Set.of());
    } else if (inner != null && inner.isArray()) { // `all`/`any` holds a list of conditions

      // Paths grow per level, for example root.all[1].not for the not under the second element of
      // all.
      for (int i = 0; i < inner.size(); i++)
        collectStray(inner.get(i), path + "." + dispatch + "[" + i + "]", out, Set.of(), Set.of());
    }
  }

  /**
   * The keys a {@code node} carries beside its dispatch key, in field order. Shared by
   * {@link #deserializeNode} and {@link #collectStray}.
   */
  private static List<String> ownStrayKeys(JsonNode node, String dispatch) {
    List<String> stray = new ArrayList<>();
    node.fieldNames().forEachRemaining(key -> {
      // Field order is kept, so error messages list stray keys in the order they were written.
      if (!key.equals(dispatch)) stray.add(key);
    });
    return stray;
  }

  @Override
  public @Nullable CheckCondition deserialize(JsonParser parser, DeserializationContext ctxt)
      throws IOException {
    // The whole subtree is read first so dispatch can look at all keys regardless of their order
    // in the input.
    JsonNode node = parser.getCodec().readTree(parser);
    return deserializeNode(node, ctxt);
  }

  /** A {@link CheckCondition} read from an already parsed {@code node}. */
  static @Nullable CheckCondition fromNode(JsonNode node, DeserializationContext ctxt)
      throws IOException {
    // A new instance is cheap and holds no state, so it can bind nodes parsed elsewhere.
    return new CheckConditionDeserializer().deserializeNode(node, ctxt);
  }

  private @Nullable CheckCondition deserializeNode(JsonNode node, DeserializationContext ctxt)
      throws IOException {
    // A missing or null node yields null rather than an error; callers such as compositeList skip
    // it.
    if (node == null || node.isNull()) return null;
    // A check-level map is the `Check:` grammar (see RuleCheckDeserializer), not a condition — fail
    // by name instead of recursing into the levels.
    List<String> levelNames = RuleCheckDeserializer.levelNames(node);
    // Checked before dispatch so a level map is named as such even if a level is called like a
    // dispatch key.
    if (!levelNames.isEmpty())
      return ctxt.reportInputMismatch(
          CheckCondition.class,
          "check level(s) %s cannot bind as a condition — a level map is the `Check:` grammar"
              + " (RuleCheckDeserializer / Rule.effectiveCheckLevels), not a CheckCondition;"
              + " bind each level's own condition instead",
          levelNames);
    // Reject a dispatched condition carrying any other key beside its dispatch key.
    String dispatch = dispatchKey(node);
    if (dispatch != null) {
      List<String> stray = ownStrayKeys(node, dispatch);
      // Strict at bind time: any extra key fails the whole condition before its value is looked
      // at.
      if (!stray.isEmpty())
        return ctxt.reportInputMismatch(
            CheckCondition.class,
            "unknown key(s) %s beside '%s' in a condition — " + CONDITION_SHAPE,
            stray.stream().map(k -> "'" + k + "'").collect(Collectors.joining(", ")), dispatch);
    }
    if ("all".equals(dispatch))
      return new CheckConditionAll(compositeList("all", node.get("all"), ctxt));
    if ("any".equals(dispatch))
      return new CheckConditionAny(compositeList("any", node.get("any"), ctxt));
    if ("not".equals(dispatch)) {
      JsonNode inner = node.get("not");
      if (inner == null || inner.isNull()) // `not:` holds no condition
        return ctxt.reportInputMismatch(
            CheckCondition.class,
            "`not:` holds no condition — write the negated condition under it, e.g."
                + " `not: { expression: ... }`");
      // inner was checked non-null, and a non-null node either binds or reports, so requireNonNull
      // should not trip.
      return new CheckConditionNot(Objects.requireNonNull(deserializeNode(inner, ctxt)));
    }
    if ("expression".equals(dispatch)) {
      // The expression leaf: the source text compiled via CheckExpressionParser; the source text is
      // kept beside the AST.
      String source = node.get("expression").asText();
      Expr expr = CheckExpressionParser.parse(source);
      return new CheckConditionExpression(expr, source);
    }
    // Only reached with no dispatch key, so a node with both operator and expression dispatches as
    // expression.
    if (node.has("operator"))
      // The retired operator-leaf check form — fail by name, pointing at `expression:`.
      return ctxt.reportInputMismatch(
          CheckCondition.class,
          "the operator-leaf Check form (`operator:`/`name:`/`value:`) is retired — write the"
              + " condition as an `expression:` (found operator '%s')", node.get("operator").asText());
    // Name the unrecognised shape, listing the keys found.
    List<String> keys = new ArrayList<>();
    node.fieldNames().forEachRemaining(keys::add);
    return ctxt.reportInputMismatch(
        CheckCondition.class,
        "not a recognised Check condition — expected one of `all:`, `any:`, `not:`,"
            + " `expression:`; found keys %s", keys);
  }

  /**
   * The value of {@code all}/{@code any}, bound as a list of conditions. Two shapes are rejected by
   * name:
   *
   * <ul>
   *   <li>not a list — e.g. a bare scalar or a single unwrapped condition.
   *   <li>no conditions — an empty {@code all} is vacuously true and an empty {@code any} never true.
   * </ul>
   *
   * Elements bind as {@link CheckCondition}; null elements are skipped.
   */
  private List<CheckCondition> compositeList(String key, JsonNode arrayNode, DeserializationContext ctxt)
      throws IOException {
    // A null or object value fails here; even one condition must be wrapped in a list.
    if (!arrayNode.isArray()) {
      // A single condition still takes the list form.
      return ctxt.reportInputMismatch(
          CheckCondition.class,
          "`%s:` must be a LIST of conditions — found %s; a single condition still takes the list"
              + " form, e.g. `%s: [ { expression: ... } ]`", key, arrayNode.getNodeType(), key);
    }
    List<CheckCondition> conditions = new ArrayList<>();
    for (JsonNode element : arrayNode) {
      var condition = deserializeNode(element, ctxt);
      // A list holding only nulls ends up empty and is rejected below just like an empty list.
      if (condition != null) conditions.add(condition);
    }
    if (conditions.isEmpty()) {
      // An empty composite would fire on every row (`all`) or never (`any`).
      return ctxt.reportInputMismatch(
          CheckCondition.class,
          "`%s:` holds no conditions — an empty `all` fires on every row (vacuous truth) and an"
              + " empty `any` can never fire; give `%s:` at least one condition", key, key);
    }
    return conditions;
  }
}
