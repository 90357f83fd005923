package net.ralsania.corej.core.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/**
 * Reads a rule's {@code Check:}. It is either a level map — keys are {@link Severity} names in any letter case,
 * each holding that level's own condition — or one condition, which is the {@code ERROR} level. Every stray key
 * of the conditions is reported at once, each with its did-you-mean hint; a misspelt level is hinted too.
 */
public class RuleCheckDeserializer extends StdDeserializer<Map<Severity, LevelCheck>> {

  private static final long serialVersionUID = 1L;

  /** The level names, as the hint spells them. */
  private static final Set<String> LEVELS =
      Arrays.stream(Severity.values()).map(Enum::name).collect(Collectors.toUnmodifiableSet());

  public RuleCheckDeserializer() {
    // The generic Map<Severity, LevelCheck> has no class literal, so the raw Map is given.
    super(Map.class);
  }

  /** The keys of {@code node} that name a level, as written; empty when it is not a level map. */
  static List<String> levelNames(@Nullable JsonNode node) {
    List<String> out = new ArrayList<>();
    if (node != null && node.isObject()) {
      node.fieldNames().forEachRemaining(k -> {
        if (level(k) != null) out.add(k);
      });
    }
    return out;
  }

  private static @Nullable Severity level(String key) {
    String upper = key.toUpperCase(Locale.ROOT);
    return LEVELS.contains(upper) ? Severity.valueOf(upper) : null;
  }

  @Override
  public Map<Severity, LevelCheck> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
    JsonNode node = parser.getCodec().readTree(parser);
    Map<Severity, LevelCheck> out = new EnumMap<>(Severity.class);
    // A node is a level map as soon as one key names a level. Any other key beside a level is then
    // reported as unknown, not read as a condition.
    if (levelNames(node).isEmpty()) {
      // One condition: a misspelt level among its keys gets the level as its hint.
      refuseStrays(CheckConditionDeserializer.strayKeys(node, "Check", LEVELS, Set.of()), ctxt);
      out.put(Severity.ERROR, new LevelCheck(CheckConditionDeserializer.fromNode(node, ctxt)));
      return out;
    }
    List<String> strays = new ArrayList<>();
    // The first pass only validates. Strays from every level are gathered so one error lists them
    // all, before any condition is built.
    for (Map.Entry<String, JsonNode> e : node.properties()) {
      Severity s = level(e.getKey());
      if (s == null) {
        strays.add("unknown key '" + e.getKey() + "' under 'Check' — a level map holds only the levels "
            + LEVELS.stream().sorted().toList() + KeyHint.clause(e.getKey(), LEVELS, Set.of(), Set.of()));
      } else if (out.containsKey(s)) {
        // Keys differing only in case, such as error and ERROR, map to one Severity and count as
        // given twice.
        strays.add("the level " + s + " is given twice under 'Check'");
      } else {
        strays.addAll(CheckConditionDeserializer.strayKeys(e.getValue(), "Check." + e.getKey()));
        // A null placeholder marks the level as seen for the duplicate check. The second pass
        // fills it.
        out.put(s, null);
      }
    }
    refuseStrays(strays, ctxt);
    for (Map.Entry<String, JsonNode> e : node.properties()) {
      // Every key here names a level, because a stray has already thrown.
      out.put(level(e.getKey()), new LevelCheck(CheckConditionDeserializer.fromNode(e.getValue(), ctxt)));
    }
    return out;
  }

  private static void refuseStrays(List<String> strays, DeserializationContext ctxt) throws IOException {
    // reportInputMismatch throws, so nothing after a refusal runs. The strays are joined with ";
    // ".
    if (!strays.isEmpty()) ctxt.reportInputMismatch(Map.class, "%s", String.join("; ", strays));
  }
}
