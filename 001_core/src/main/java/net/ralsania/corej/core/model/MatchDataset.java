package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.datatable.merge.Cardinality;

import org.jspecify.annotations.Nullable;

/**
 * One {@code Match_Datasets} entry: the dataset joined to the one under check and how.
 *
 * <p>Each element of {@code Keys} is a column joined under the same name on both sides ({@code USUBJID}), a
 * column of an earlier entry ({@code Q.COL}, joined to {@code COL}), or a sided pair
 * ({@code {"Left": "AESEQ", "Right": "CMSEQ"}}). A malformed element is kept for the join to refuse by name.
 */
@Data
@NoArgsConstructor
public class MatchDataset {

  @JsonProperty("Name")
  private @Nullable String name;

  /** Whether this is the child side of an IDVAR/IDVARVAL pointer. */
  @JsonProperty("Child")
  private @Nullable Boolean child;

  /** The join type as written; absent means INNER (see {@link JoinType#isAbsent}). */
  @JsonProperty("Join_Type")
  private @Nullable String joinType;

  /** The expression selecting the partner rows that join. */
  @JsonProperty("Filter")
  @Setter(AccessLevel.NONE)
  private @Nullable String filter;

  /**
   * Boxed so that absent differs from written false. joinKeysAsString reads null as false.
   */
  @JsonProperty("Join_Keys_As_String")
  @Getter(AccessLevel.NONE)
  private @Nullable Boolean keysAsString;

  @JsonProperty("Keep_Missing_Keys")
  @Getter(AccessLevel.NONE)
  private @Nullable Boolean keepMissing;

  /** The declared relationship of the joined records, such as {@code ONE_TO_MANY}; absent means many to many. */
  @JsonProperty("Cardinality")
  @Getter(AccessLevel.NONE)
  private @Nullable Cardinality cardinality;

  /**
   * Null only when Keys is absent and empty when written as []. It is set only through
   * setKeyElements.
   */
  @JsonIgnore
  @Setter(AccessLevel.NONE)
  private @Nullable List<String> keys;

  /**
   * Same length and order as keys. Each entry is the name that key has on the joined side.
   */
  @JsonIgnore
  @Setter(AccessLevel.NONE)
  private List<String> rightKeys = List.of();

  /**
   * Same length and order as keys. An entry is null for an unqualified key.
   */
  @JsonIgnore
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private List<@Nullable String> qualifiers = List.of();

  /**
   * Only the first malformed element is recorded. Every malformed element is left out of the key
   * lists.
   */
  @JsonIgnore
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private @Nullable String malformed;

  @JsonIgnore
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private @Nullable Expr parsedFilter;

  /** The qualifier of a dotted name: {@code AE} for {@code AE.AETERM}; {@code null} for a plain name. */
  public static @Nullable String qualifierOf(String name) {
    // dot > 0 makes a leading dot, as in .COL, a plain name rather than an empty qualifier.
    int dot = name.indexOf('.');
    return dot > 0 ? name.substring(0, dot) : null;
  }

  /** Reads the {@code Keys} elements into the left names, the right names and the qualifiers, in step. */
  @JsonProperty("Keys")
  public void setKeyElements(@Nullable List<JsonNode> elements) {
    List<String> left = new ArrayList<>();
    List<String> right = new ArrayList<>();
    List<@Nullable String> qualifier = new ArrayList<>();
    // Cleared so a second call does not keep the previous call's malformed element.
    malformed = null;
    for (JsonNode e : elements == null ? List.<JsonNode>of() : elements) {
      String l = e.isTextual() ? e.asText() : sided(e, "Left");
      String r = e.isTextual() ? null : sided(e, "Right");
      // A sided pair must be an object with exactly Left and Right, both non-blank text. An extra
      // key, a non-text side, a number or an array is malformed.
      if (l == null || l.isBlank() || !e.isTextual() && (r == null || r.isBlank() || e.size() != 2)) {
        if (malformed == null) malformed = e.toString();
        continue;
      }
      String q = qualifierOf(l);
      left.add(l);
      // A qualified key reads the same column on the earlier entry, so its right name is the bare column.
      right.add(r != null ? r : q != null ? l.substring(q.length() + 1) : l);
      qualifier.add(q);
    }
    // Only keys distinguishes absent from empty. rightKeys and qualifiers are empty lists either
    // way.
    keys = elements == null ? null : List.copyOf(left);
    rightKeys = List.copyOf(right);
    qualifiers = Collections.unmodifiableList(qualifier);
  }

  private static @Nullable String sided(JsonNode e, String side) {
    JsonNode v = e.get(side);
    return v != null && v.isTextual() ? v.asText() : null;
  }

  /** Sets the filter text and parses it, so a bad filter fails when the rule loads. */
  public void setFilter(@Nullable String filter) {
    this.filter = filter;
    // Parsing here raises a bad filter's error while the rule is read. A blank filter keeps its
    // text but has no expression.
    this.parsedFilter = filter == null || filter.isBlank() ? null : CheckExpressionParser.parse(filter);
  }

  /** The parsed {@code Filter}, or {@code null} when there is none. */
  public @Nullable Expr filterExpr() {
    return parsedFilter;
  }

  /** The key qualifiers in step with {@link #getKeys()}: the earlier entry a key names, or {@code null}. */
  public List<@Nullable String> keyQualifiers() {
    return qualifiers;
  }

  /** The first malformed {@code Keys} element as written, or {@code null} when every element is well formed. */
  public @Nullable String malformedKeyElement() {
    return malformed;
  }

  /** The declared {@code Cardinality}, or {@code null} when the entry declares none. */
  public @Nullable Cardinality cardinality() {
    return cardinality;
  }

  /** Whether keys compare as text ({@code Join_Keys_As_String}). */
  public boolean joinKeysAsString() {
    return Boolean.TRUE.equals(keysAsString);
  }

  /** Whether rows with a missing key still join ({@code Keep_Missing_Keys}). */
  public boolean keepMissingKeys() {
    return Boolean.TRUE.equals(keepMissing);
  }
}
