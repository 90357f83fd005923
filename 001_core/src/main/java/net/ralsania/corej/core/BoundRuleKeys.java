package net.ralsania.corej.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.corej.core.model.Outcome;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.RuleCore;
import net.ralsania.corej.core.model.RulePackage;
import net.ralsania.corej.core.model.VariableRequirement;

/**
 * The rosters of keys a rule package accepts, one per JSON object, read off the model's bindings so they cannot
 * drift from what the loader binds. The loader draws its did-you-mean hints from them.
 */
public final class BoundRuleKeys {

   /**
    * Declared before the sets below because they are built from it during class initialisation.
    * Moved after them, it would still be null when of() first runs.
    */
   private static final ObjectMapper MAPPER = new ObjectMapper();

   /** The keys of the package file. */
   public static final Set<String> PACKAGE = of(RulePackage.class);

   /** The keys of a rule. */
   public static final Set<String> RULE = of(Rule.class);

   /** The keys of {@code Core}. */
   public static final Set<String> CORE = of(RuleCore.class);

   /** The keys of {@code Outcome}. */
   public static final Set<String> OUTCOME = of(Outcome.class);

   /** The keys of a {@code Match_Datasets} entry. */
   public static final Set<String> MATCH_DATASET = of(MatchDataset.class);

   /** The keys of {@code Requirements}. */
   public static final Set<String> REQUIREMENTS = of(Rule.Requirements.class);

   /** The keys of {@code Requirements.Variables}. */
   public static final Set<String> VARIABLES = of(VariableRequirement.class);

   /** The keys of {@code Scope}. */
   public static final Set<String> SCOPE = of(Rule.Scope.class);

   /** The keys of an {@code Authorities} entry. */
   public static final Set<String> AUTHORITY = of(Rule.Authority.class);

   /** The keys of {@code Expansion}. */
   public static final Set<String> EXPANSION = of(Rule.Expansion.class);

   private BoundRuleKeys() {
   }

   /** The keys Jackson binds on {@code aType}: its properties that can be set, by their JSON names. */
   public static Set<String> of(Class<?> aType) {
      // A TreeSet keeps each roster sorted, so the "allowed here" list the loader prints reads in
      // alphabetical order.
      Set<String> keys = new TreeSet<>();
      // Introspection goes through the mapper's deserialization config, so the names are the JSON
      // names Jackson binds, renamed properties included.
      for (BeanPropertyDefinition p : MAPPER.getDeserializationConfig()
            .introspect(MAPPER.constructType(aType)).findProperties()) {
         // Ignored properties are already dropped; a getter-only property binds nothing.
         if (p.hasSetter() || p.hasField()) {
            keys.add(p.getName());
         }
      }
      // Unmodifiable because the public constants are shared by every caller.
      return Collections.unmodifiableSet(keys);
   }
}
