package net.ralsania.corej.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.RetiredSpellings;
import net.ralsania.corej.core.model.KeyHint;
import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.RulePackage;

import org.jspecify.annotations.Nullable;

/**
 * Loads a rule package file ({@code {"rules": {"<key>": <rule>, …}}}). Loading is strict: an unknown key, a
 * malformed condition or expression, a retired spelling or a qualified join key that names no earlier
 * Match_Datasets entry fails the whole file with an {@link IOException} naming the file, the JSON path of the
 * fault and what to write instead.
 */
public final class RulePackageLoader {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   private RulePackageLoader() {
   }

   /** The retired function names and the replacement advice for each. */
   public static Map<String, String> retiredFunctionNames() {
      return RetiredSpellings.functions();
   }

   /** Loads the package in {@code aFile}; each rule's id defaults to the key it is filed under. */
   public static RulePackage load(Path aFile) throws IOException {
      JsonNode tree;
      try {
         // Parsed once to a tree so that binding, the error hints and each rule's source all read
         // the same tree.
         tree = MAPPER.readTree(aFile.toFile());
      } catch (JsonProcessingException e) {
         // A syntax fault is reported apart from a binding fault, with the file named first.
         throw new IOException(aFile + ": not valid JSON: " + e.getMessage(), e);
      }
      RulePackage rules;
      try {
         // With Jackson's default settings, an unknown key fails here as an
         // UnrecognizedPropertyException, which problem() turns into a hint.
         rules = MAPPER.treeToValue(tree, RulePackage.class);
      } catch (JsonMappingException e) {
         throw new IOException(aFile + ": at " + path(e.getPath()) + ": " + problem(e, tree), e);
      }
      // A file holding JSON null binds to null rather than failing.
      if (rules == null) {
         throw new IOException(aFile + ": holds no rule package — write {\"rules\": {…}}");
      }
      // A package without "rules" loads with no rules.
      if (rules.getRules() != null) {
         for (Map.Entry<String, Rule> e : rules.getRules().entrySet()) {
            // A rule written as null binds without complaint, so it is caught here.
            if (e.getValue() == null) {
               throw new IOException(aFile + ": at rules." + e.getKey() + ": the rule is null — write its object");
            }
            // Every rule gets its filing key as its id.
            e.getValue().setId(e.getKey());
            // The rule's own subtree is kept as its source.
            e.getValue().setSource(tree.path("rules").path(e.getKey()));
            // Rules are checked one at a time; the first fault fails the whole file.
            String fault = checkQualifiedKeys(e.getValue());
            if (fault != null) {
               throw new IOException(aFile + ": at rules." + e.getKey() + ".Match_Datasets: " + fault);
            }
         }
      }
      return rules;
   }

   /**
    * The fault of the first qualified key ({@code Q.COL}) whose qualifier names no earlier Match_Datasets entry, or
    * {@code null} when there is none. The join reads such a key on the entry it names, so that entry must be
    * joined first.
    */
   static @Nullable String checkQualifiedKeys(Rule aRule) {
      List<MatchDataset> entries = aRule.getMatchDatasets();
      if (entries == null) {
         return null;
      }
      // Names are held upper-cased, so a qualifier matches its entry in any letter case.
      Set<String> earlier = new HashSet<>();
      // Order matters: an entry sees only the names listed before it. A key qualified by its own
      // entry's name therefore fails, because that name is added only after its keys are checked.
      for (MatchDataset md : entries) {
         // A null entry is neither checked nor counted as earlier.
         if (md == null) {
            continue;
         }
         List<@Nullable String> qualifiers = md.keyQualifiers();
         // The i-th qualifier belongs to the i-th key. A null qualifier marks an unqualified key.
         for (int i = 0; i < qualifiers.size(); i++) {
            String q = qualifiers.get(i);
            if (q != null && !earlier.contains(q.toUpperCase(Locale.ROOT))) {
               return "the key " + md.getKeys().get(i) + " of the entry " + md.getName() + " names " + q
                     + ", which is no earlier entry — list the entry " + q + " before " + md.getName();
            }
         }
         // A nameless entry cannot be named by a later qualifier.
         if (md.getName() != null) {
            earlier.add(md.getName().toUpperCase(Locale.ROOT));
         }
      }
      return null;
   }

   /** The fault's message; an unknown key gets the nearest allowed key as its hint. */
   private static String problem(JsonMappingException aError, JsonNode aTree) {
      // Only an unknown key gets a hint. Other faults keep Jackson's message without its location,
      // which the caller prefixes as a path.
      if (!(aError instanceof UnrecognizedPropertyException u)) {
         return aError.getOriginalMessage();
      }
      // The keys the object already carries are never suggested.
      Set<String> present = new HashSet<>();
      // Walk to the object that holds the unknown key. The last reference is the key itself, so it
      // is left out. For rules.R1.Core.Foo the walk stops at rules.R1.Core.
      JsonNode node = aTree;
      List<JsonMappingException.Reference> refs = aError.getPath();
      for (JsonMappingException.Reference r : refs.subList(0, refs.size() - 1)) {
         // A reference carries a field name for an object member, else an array index.
         node = r.getFieldName() != null ? node.path(r.getFieldName()) : node.path(r.getIndex());
      }
      node.fieldNames().forEachRemaining(present::add);
      // The allowed keys are those of the class the key was met on, the same roster BoundRuleKeys
      // builds.
      Set<String> allowed = BoundRuleKeys.of(u.getReferringClass());
      return "unknown key '" + u.getPropertyName() + "'" + KeyHint.clause(u.getPropertyName(), allowed, present, Set.of())
            + " (allowed here: " + String.join(", ", allowed) + ")";
   }

   /** The JSON path as {@code rules.R1.Match_Datasets[0].Keys}. */
   private static String path(List<JsonMappingException.Reference> aPath) {
      StringBuilder sb = new StringBuilder();
      for (JsonMappingException.Reference r : aPath) {
         if (r.getFieldName() != null) {
            // No dot goes before the first name or before an index. rules, R1, Match_Datasets, 0,
            // Keys gives rules.R1.Match_Datasets[0].Keys.
            sb.append(sb.isEmpty() ? "" : ".").append(r.getFieldName());
         } else {
            sb.append('[').append(r.getIndex()).append(']');
         }
      }
      // An empty path means the fault sits at the root.
      return sb.isEmpty() ? "the top" : sb.toString();
   }
}
