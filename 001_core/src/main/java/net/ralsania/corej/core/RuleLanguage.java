package net.ralsania.corej.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import net.ralsania.corej.core.exec.GroupedAggregate;
import net.ralsania.corej.core.exec.ReadValue;
import net.ralsania.corej.core.exec.SortKeys;
import net.ralsania.corej.core.expr.BuiltinRegistry;
import net.ralsania.corej.core.expr.ExpressionLexer;
import net.ralsania.corej.core.expr.MetadataOperandMapping;
import net.ralsania.corej.core.expr.RetiredSpellings;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.MetadataAttribute;
import net.ralsania.corej.core.expr.eval.MetadataLevel;
import net.ralsania.corej.core.expr.eval.Parameter;
import net.ralsania.corej.core.expr.typed.ElementTable;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.corej.core.expr.typed.StageAChecker;
import net.ralsania.corej.core.model.Executability;
import net.ralsania.corej.core.model.ExpansionSource;
import net.ralsania.corej.core.model.NextRecordRelation;
import net.ralsania.corej.core.model.Sensitivity;
import net.ralsania.corej.core.model.VariableUniverse;
import net.ralsania.datatable.report.Severity;

/**
 * The rule language's surface as data. The surface is not authored: it is derived here from the live registries
 * the compiler already reads (the {@link FunctionRegistry} functions and accessors,
 * the {@code ExpressionLexer} operators, keywords and literal forms, the {@code ExprCompiler} markers and static
 * parameters, the {@code BuiltinRegistry} operands, the retired spellings, the sort keys, the keyed results, the
 * {@code BoundRuleKeys} rosters and the format enums), so it moves together with the engine.
 *
 * <p>The golden text ({@link #goldenText()}) pins the surface with a {@code LEVEL=n} header as its first line;
 * {@link #headerLevel} reads that header back.
 */
public final class RuleLanguage {

   /** The surface generation this engine serves. */
   public static final int LEVEL = 7;

   /** The last released surface generation. */
   public static final int RELEASED_LEVEL = 7;

   /** The prefix of the golden's first line, followed by the level number. */
   public static final String LEVEL_HEADER = "LEVEL=";

   private RuleLanguage() {
   }

   /**
    * The surface as a printout: one line per function with its structural kind, then the accessors, the lexicon
    * and marker lines, and the derived rosters. Deterministic — the golden.
    */
   public static String surface() {
      StringBuilder sb = new StringBuilder(16384);
      sb.append("functions:\n");
      // Alias registrations share one descriptor — spell each function once.
      List<String> funcLines = new ArrayList<>();
      for (FunctionDescriptor d : FunctionRegistry.all()) {
         funcLines.add(describe(d));
      }
      // Several names can map to the same descriptor, so identical lines are dropped before
      // sorting; sorting keeps the output independent of registry iteration order.
      funcLines.stream().distinct().sorted().forEach(l -> sb.append(l).append('\n'));
      sb.append("accessors:\n");
      for (String line : accessorLines()) {
         sb.append(line).append('\n');
      }
      sb.append("operators: ").append(String.join(" ", sorted(ExpressionLexer.operators()))).append('\n');
      // Markers are printed in the order the compiler returns them, not sorted, so a reordering
      // there changes the golden.
      sb.append("markers: ").append(String.join(" ", ExprCompiler.comparisonMarkers())).append('\n');
      // Keywords are matched in any letter case, which the line states so the printed lowercase or
      // uppercase spelling is not read as the only form.
      sb.append("keywords: ").append(String.join(",", sorted(ExpressionLexer.keywords()))).append(" (any letter "
            + "case)").append('\n');
      sb.append("literal-forms: ").append(String.join(" ", ExpressionLexer.literalForms())).append('\n');
      sb.append("operands:\n");
      for (String name : sorted(BuiltinRegistry.names())) {
         sb.append(name).append('\n');
      }
      sb.append("retired:\n");
      // Copying into a TreeMap fixes the order of the retired names regardless of how the loader's
      // map iterates.
      for (Map.Entry<String, String> e : new TreeMap<>(RulePackageLoader.retiredFunctionNames()).entrySet()) {
         sb.append(e.getKey()).append(" -> ").append(e.getValue()).append('\n');
      }
      sb.append("retired-parameters:\n");
      for (String line : RetiredSpellings.parameterLines()) {
         sb.append(line).append('\n');
      }
      sb.append("retired-operands:\n");
      // Qualified and bare retired operands are merged into one sorted set; a name present in both
      // prints once.
      Set<String> retiredOperands = new TreeSet<>(MetadataOperandMapping.retiredOperands());
      retiredOperands.addAll(MetadataOperandMapping.retiredBareOperands());
      for (String name : retiredOperands) {
         sb.append(name).append(" -> ").append(MetadataOperandMapping.retiredOperandHint(name)).append('\n');
      }
      // The static-vocabulary section — per parameter (ExprCompiler's static-string checks).
      sb.append("static-parameters:\n");
      for (String line : staticParameterLines()) {
         sb.append(line).append('\n');
      }
      // The fixed runtime-argument values: read_value's mode, missing_values, group_*'s ties and relation,
      // derived from the code they are enforced against.
      sb.append("parameter-values:\n");
      for (String line : parameterValueLines()) {
         sb.append(line).append('\n');
      }
      // The sort-key vocabularies.
      sb.append("sort-keys:\n");
      for (String line : SortKeys.surfaceLines()) {
         sb.append(line).append('\n');
      }
      // The declared key-column result types per function, keys in sorted order.
      sb.append("keyed-results:\n");
      // Both the function names and each function's key columns go through a TreeMap so the line
      // order and the column order inside a line are stable.
      for (Map.Entry<String, Map<String, ExprType>> e : new TreeMap<>(ElementTable.keyedResultTypes()).entrySet()) {
         List<String> keyed = new ArrayList<>();
         for (Map.Entry<String, ExprType> k : new TreeMap<>(e.getValue()).entrySet()) {
            keyed.add(k.getKey() + ":" + k.getValue().describe());
         }
         sb.append(e.getKey()).append(": ").append(String.join(",", keyed)).append('\n');
      }
      // The BoundRuleKeys rosters, derived by reflection over its fields.
      sb.append("keys:\n");
      for (String line : keyRosters()) {
         sb.append(line).append('\n');
      }
      // The format enums, each by its JSON spelling.
      sb.append("enums:\n");
      sb.append(enumLine("Sensitivity",
            Sensitivity.values(),
            Sensitivity::getJsonValue));
      sb.append(enumLine("Executability",
            Executability.values(),
            Executability::getJsonValue));
      sb.append(enumLine("Variable_Universe",
            VariableUniverse.values(),
            VariableUniverse::getJsonValue));
      sb.append(enumLine("Expansion.source",
            ExpansionSource.values(),
            ExpansionSource::getJsonValue));
      // The validation Severity has no JSON spelling; Enum.name() is the token.
      sb.append(enumLine("Severity",
            Severity.values(),
            Enum::name));
      // The result is a pure function of the registries, so any change to them shows up as a diff
      // against the golden.
      return sb.toString();
   }

   private static String describe(FunctionDescriptor d) {
      StringBuilder sb = new StringBuilder(64);
      sb.append(d.name()).append('(');
      boolean first = true;
      for (Parameter p : d.parameters()) {
         if (!first) {
            sb.append(", ");
         }
         first = false;
         // Suffix order is fixed: @name, then ? for optional, then ... for a collector, e.g.
         // "values:number?...".
         sb.append(p.name()).append(':').append(p.type().describe());
         if (p.nameSlot()) {
            sb.append("@name");
         }
         if (!p.required()) {
            sb.append('?');
         }
         if (p.collector()) {
            sb.append("...");
         }
      }
      // Enum names are lowered with Locale.ROOT so the text does not change with the default
      // locale.
      sb.append(") kind=").append(d.kind().name().toLowerCase(Locale.ROOT));
      if (d.aggregate()) {
         sb.append(" aggregate");
      }
      if (d.perRow()) {
         sb.append(" perRow");
      }
      if (d.perVariableMap()) {
         sb.append(" perVariable");
      }
      if (d.elementwise()) {
         sb.append(" elementwise");
      }
      if (d.provider() != null) {
         sb.append(" provider=").append(d.provider().kind().name().toLowerCase(Locale.ROOT));
         if (d.provider().typeParameter() != null) {
            sb.append('<').append(d.provider().typeParameter()).append('>');
         }
      }
      return sb.toString();
   }

   private static List<String> accessorLines() {
      List<String> out = new ArrayList<>();
      for (MetadataAttribute attr : MetadataAttribute.values()) {
         StringBuilder sb = new StringBuilder(96);
         sb.append(attr.functionName())
            .append(" scope=")
            .append(attr.scope().name().toLowerCase(Locale.ROOT))
            .append(" levels=");
         List<String> levels = new ArrayList<>();
         for (MetadataLevel level : attr.supportedLevels()) {
            levels.add(level.name());
         }
         sb.append(String.join(",", levels));
         // The result type comes from the type checker, so the line shows the type rules actually
         // enforce.
         sb.append(" result=").append(StageAChecker.accessorType(attr).describe());
         // Accessors that support the DATA level report it as their default; the others get no
         // default entry.
         if (attr.supports(MetadataLevel.DATA)) {
            sb.append(" default=DATA");
         }
         List<String> keywords = new ArrayList<>();
         if (ExprCompiler.takesDatasetKeyword(attr)) {
            keywords.add("dataset");
         }
         if (attr == MetadataAttribute.LABEL_TEMPLATE) {
            keywords.add("stem");
         }
         if (!keywords.isEmpty()) {
            sb.append(" kwargs=").append(String.join(",", keywords));
         }
         out.add(sb.toString());
      }
      // Accessors come out in enum declaration order, so the lines are sorted to keep the golden
      // order-independent.
      out.sort(null);
      return out;
   }

   private static List<String> staticParameterLines() {
      // A TreeSet both sorts and removes duplicates when the same function and parameter appear in
      // the plain and the vocabulary maps; entries that differ only in the vocabulary suffix stay
      // as separate lines.
      Set<String> out = new TreeSet<>();
      for (Map.Entry<String, Set<String>> e : ExprCompiler.staticStringParameters().entrySet()) {
         for (String p : e.getValue()) {
            out.add(e.getKey() + "." + p + ": literal");
         }
      }
      for (Map.Entry<String, Map<String, Set<String>>> e : ExprCompiler.staticStringVocabularies()
         .entrySet()) {
         for (Map.Entry<String, Set<String>> p : e.getValue().entrySet()) {
            Set<String> vocabulary = p.getValue();
            out.add(e.getKey()
               + "."
               + p.getKey()
               + ": literal"
               + (vocabulary == null ? "" : " {" + String.join(",", sorted(vocabulary)) + "}"));
         }
      }
      // The per-operand literal parameters that are only read at plan build.
      for (Map.Entry<String, String> e : ExprCompiler.planBuildLiteralParameters().entrySet()) {
         out.add(e.getKey() + ": literal " + e.getValue() + " plan-build");
      }
      return new ArrayList<>(out);
   }

   /**
    * The fixed string values a function's parameter accepts as a runtime argument: read_value's {@code mode}
    * ({@link ReadValue.Mode}), {@code missing_values}, group_*'s {@code ties} ({@link GroupedAggregate#TIES}) and
    * {@code relation}, plus the metadata level tokens. A parameter appears as soon as a descriptor declares it.
    */
   private static List<String> parameterValueLines() {
      Set<String> out = new TreeSet<>();
      List<String> modes = new ArrayList<>();
      for (ReadValue.Mode mode : ReadValue.Mode.values()) {
         modes.add(mode.name());
      }
      // The closed missing-values roster.
      Set<String> missingValues = Set.of("skip", "indeterminate");
      for (FunctionDescriptor d : FunctionRegistry.all()) {
         // The mode roster applies to read_value only, even if another descriptor declares a
         // parameter named mode.
         if ("read_value".equals(d.name()) && d.parameter("mode") != null) {
            out.add(d.name() + ".mode: " + String.join(",", sorted(modes)));
         }
         // Any function that declares missing_values gets the same two-value roster, sorted to
         // "indeterminate,skip".
         if (d.parameter("missing_values") != null) {
            out.add(d.name() + ".missing_values: " + String.join(",", sorted(missingValues)));
         }
         if (GroupedAggregate.isFunction(d.name()) && d.parameter("ties") != null) {
            out.add(d.name() + ".ties: " + String.join(",", sorted(GroupedAggregate.TIES)));
         }
         if (d.parameter("relation") != null) {
            out.add(d.name() + ".relation: " + String.join(",", sorted(NextRecordRelation.SPELLINGS)));
         }
      }
      // The cascade's level tokens, in declaration order.
      List<String> levels = new ArrayList<>();
      // Levels keep declaration order rather than being sorted, since that order is the cascade
      // order.
      for (MetadataLevel level : MetadataLevel.values()) {
         levels.add(level.name());
      }
      // This line sorts among the per-function lines because the whole set is a TreeSet.
      out.add("metadata-level: " + String.join(",", levels));
      return new ArrayList<>(out);
   }

   private static List<String> sorted(Collection<String> aValues) {
      List<String> out = new ArrayList<>(aValues);
      out.sort(null);
      return out;
   }

   /**
    * The declared BoundRuleKeys rosters: every public static field holding a {@code Set}, as
    * {@code NAME: <sorted keys>}. Derived by reflection so the surface tracks the class with no curated list.
    */
   private static List<String> keyRosters() {
      List<String> out = new ArrayList<>();
      for (Field f : BoundRuleKeys.class.getFields()) {
         // getFields returns only public fields, so private or package rosters never appear;
         // non-static and non-Set fields are skipped.
         if (!Modifier.isStatic(f.getModifiers())
            || !Set.class.isAssignableFrom(f.getType())) {
            continue;
         }
         try {
            Object value = f.get(null);
            // A null field value fails this check and is skipped silently.
            if (value instanceof Collection<?> members) {
               Set<String> sorted = new TreeSet<>();
               for (Object m : members) {
                  // Members are stringified and sorted, so a non-String member still prints and
                  // equal strings collapse.
                  sorted.add(String.valueOf(m));
               }
               out.add(f.getName() + ": " + String.join(",", sorted));
            }
         } catch (IllegalAccessException e) {
            // Public fields should always be readable; failing loudly keeps a roster from silently
            // disappearing from the golden.
            throw new IllegalStateException("cannot read BoundRuleKeys." + f.getName(), e);
         }
      }
      out.sort(null);
      return out;
   }

   /** One roster line of the given spellings, sorted. */
   private static <E extends Enum<E>> String enumLine(String aName, E[] aValues,
         Function<E, String> aJson) {
      Set<String> sorted = new TreeSet<>();
      for (E v : aValues) {
         // The TreeSet collapses two constants with the same JSON spelling into one token.
         sorted.add(aJson.apply(v));
      }
      return aName + ": " + String.join(",", sorted) + '\n';
   }

   /** The level-pinned surface text — the content of the golden file. */
   public static String goldenText() {
      // The header must be the first line, as headerLevel reads only that line.
      return LEVEL_HEADER + LEVEL + '\n' + surface();
   }

   /**
    * Reads the level from the golden's first line ({@code LEVEL=n}); a golden without the header is rejected.
    */
   public static int headerLevel(String aGolden) {
      int eol = aGolden.indexOf('\n');
      // Only the first line is inspected; stripping tolerates a trailing CR or surrounding spaces.
      String first = (eol < 0 ? aGolden : aGolden.substring(0, eol)).strip();
      if (!first.startsWith(LEVEL_HEADER)) {
         throw new IllegalArgumentException("language-surface golden does not start with LEVEL=<n>: '"
            + first
            + "'");
      }
      // Whitespace after the prefix is allowed; a non-numeric level throws NumberFormatException.
      return Integer.parseInt(first.substring(LEVEL_HEADER.length()).strip());
   }
}
