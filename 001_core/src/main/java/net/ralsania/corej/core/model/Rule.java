package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.ralsania.corej.core.expr.CheckExpressionParser;
import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.Domain;
import net.ralsania.corej.core.expr.typed.StageAFinding;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/**
 * One rule of a rule package, as written. Expressions (the Check, the Precondition, the bindings and the
 * Match_Datasets filters) are parsed while the rule is read, so a rule that loads has well-formed expressions.
 */
@Data
@NoArgsConstructor
public class Rule {

  /** The key the package files the rule under; the {@code Core.Id} takes precedence where both are given. */
  @JsonIgnore
  private @Nullable String id;

  @JsonProperty("Core")
  private @Nullable RuleCore core;

  @JsonProperty("Description")
  private @Nullable String description;

  /** The declared granularity of findings; {@code null} when undeclared. */
  @JsonProperty("Sensitivity")
  private @Nullable Sensitivity sensitivity;

  @JsonProperty("Executability")
  private @Nullable Executability executability;

  /** Why the rule is not (fully) executable, for the skipped-rule row of a Not Executable rule. */
  @JsonProperty("Executability_Hint")
  private @Nullable ExecutabilityHint executabilityHint;

  /** The condition per severity level; see {@link RuleCheckDeserializer} for the two shapes. */
  @JsonProperty("Check")
  @JsonDeserialize(using = RuleCheckDeserializer.class)
  private @Nullable Map<Severity, LevelCheck> check;

  /** The condition a dataset must meet for the Check to run on it. */
  @JsonProperty("Precondition")
  private @Nullable CheckCondition precondition;

  /** The source text of each binding, by its {@code $name}, in declared order. */
  @JsonProperty("Bindings")
  @Setter(AccessLevel.NONE)
  private @Nullable Map<String, String> bindingSources;

  /**
   * Set only together with bindingSources, so the two always hold the same names. Map.of() until
   * Bindings is read.
   */
  @JsonIgnore
  @Setter(AccessLevel.NONE)
  private Map<String, Expr> bindings = Map.of();

  @JsonProperty("Outcome")
  private @Nullable Outcome outcome;

  @JsonProperty("Match_Datasets")
  private @Nullable List<MatchDataset> matchDatasets;

  /** Whether the dataset's supplemental qualifiers are merged in; absent means yes. */
  @JsonProperty("Supp_Merge")
  private @Nullable Boolean suppMerge;

  /** The columns matching a supplemental record to its parent record; absent means the subject key. */
  @JsonProperty("Supp_Keys")
  private @Nullable List<String> suppKeys;

  @JsonProperty("Requirements")
  private @Nullable Requirements requirements;

  @JsonProperty("Variable_Universe")
  private @Nullable VariableUniverse variableUniverse;

  @JsonProperty("Scope")
  private @Nullable Scope scope;

  @JsonProperty("Authorities")
  private @Nullable List<Authority> authorities;

  @JsonProperty("Expansion")
  private @Nullable Expansion expansion;

  /** The rule as written in its package, which a wildcard expansion writes its generated rules from. */
  @JsonIgnore
  private @Nullable JsonNode source;

  // The compiled state, built once per rule by exec.RuleCompiler.

  /** The Check's expression per level, most severe first; null until compiled. */
  @JsonIgnore
  private @Nullable Map<Severity, Expr> checkLevelExprs;

  /** The expression of the most severe Check level. */
  @JsonIgnore
  private @Nullable Expr checkExpr;

  /** The bindings by {@code $name}, in declared order, each with its domain. */
  @JsonIgnore
  private @Nullable Map<String, CompiledBinding> compiledBindings;

  /** Where the Check is evaluated: per row, per variable, or once per dataset. */
  @JsonIgnore
  private @Nullable Domain evaluationDomain;

  /** The type check's findings, armed and recorded-only. */
  @JsonIgnore
  private List<StageAFinding> stageAFindings = List.of();

  /** Why the rule is not run, for its skipped-rule row; null when it is admitted. */
  @JsonIgnore
  private @Nullable String refusal;

  @JsonIgnore
  private boolean compiled;

  /** The Check levels, most severe first; empty when the rule has no Check. */
  public Map<Severity, LevelCheck> effectiveCheckLevels() {
    // Never null, so callers can iterate the levels without a null check.
    return check == null ? Map.of() : check;
  }

  /** {@code Requirements.Variables}, or {@code null} when the rule requires no variables. */
  public @Nullable VariableRequirement effectiveVariableRequirement() {
    return requirements == null ? null : requirements.getVariables();
  }

  /** The compiled binding of the {@code $name}, or {@code null} when none is compiled under it. */
  public @Nullable CompiledBinding compiledBinding(String name) {
    return compiledBindings == null ? null : compiledBindings.get(name);
  }

  /**
   * Null counts as enabled: supplemental merge is on unless Supp_Merge is written false.
   */
  public boolean isSuppMergeEnabled() {
    return suppMerge == null || suppMerge;
  }

  /** The {@code Supp_Keys} as join keys, or {@code null} when the rule declares none. */
  public @Nullable List<KeyColumn> suppKeyColumns() {
    // Each name becomes one KeyColumn, in written order. The result is unmodifiable.
    return suppKeys == null ? null : suppKeys.stream().map(KeyColumn::of).toList();
  }

  /** Sets the binding sources and parses each; a name must be written as it is referenced, {@code $name}. */
  public void setBindingSources(@Nullable Map<String, String> sources) {
    // LinkedHashMap keeps the bindings in the order the sources map yields them.
    Map<String, Expr> parsed = new LinkedHashMap<>();
    for (Map.Entry<String, String> b : sources == null ? Map.<String, String>of().entrySet() : sources.entrySet()) {
      String name = b.getKey();
      // A lone $ is refused too. An unprefixed name is refused rather than corrected, and the
      // message shows the spelling to use.
      if (!name.startsWith("$") || name.length() == 1) {
        throw new ExpressionException("the binding name '" + name + "' must start with $ — write \"$" + name
            + "\", the spelling a reference to it uses");
      }
      try {
        // The parse error is rethrown with the binding named, for example "binding $x: ...".
        parsed.put(name, CheckExpressionParser.parse(b.getValue()));
      } catch (ExpressionException e) {
        throw new ExpressionException("binding " + name + ": " + e.getMessage());
      }
    }
    // Both fields are assigned only after every binding has parsed, so a failure leaves the
    // previous bindings untouched.
    this.bindingSources = sources;
    this.bindings = Collections.unmodifiableMap(parsed);
  }

  /** The {@code Requirements} block. */
  @Data
  @NoArgsConstructor
  public static class Requirements {
    @JsonProperty("Variables")
    private @Nullable VariableRequirement variables;
  }

  /** The {@code Scope} block: the classes, domains and subclasses of the datasets the rule runs on. */
  @Data
  @NoArgsConstructor
  public static class Scope {
    @JsonProperty("Classes")
    private @Nullable ClassScope classes;

    @JsonProperty("Domains")
    private @Nullable DomainScope domains;

    @JsonProperty("Subclasses")
    private @Nullable SubclassScope subclasses;

    /** The TIG use case ids (INDH, NONCLIN, PROD) the rule applies to; none names every use case. */
    @JsonProperty("Use_Cases")
    private @Nullable List<String> useCases;
  }

  /** One of the {@code Authorities}: an organisation and the standards of its that the rule enforces. */
  @Data
  @NoArgsConstructor
  public static class Authority {
    @JsonProperty("Organization")
    private @Nullable String organization;

    @JsonProperty("Standards")
    private @Nullable List<AuthorityStandard> standards;
  }

  /** The {@code Expansion} block of a wildcard rule: where its names come from and which of them to take. */
  @Data
  @NoArgsConstructor
  public static class Expansion {
    /**
     * Lower-case keys, unlike the capitalised keys elsewhere in a rule.
     */
    @JsonProperty("source")
    private @Nullable ExpansionSource source;

    @JsonProperty("filter")
    private @Nullable WildcardFilter filter;
  }
}
