package net.ralsania.corej.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.ralsania.corej.core.model.StandardRef;

/**
 * {@code packages.json} in the rules-src root — the package index: per package its file, family, standard,
 * version, rule count and extra standard references. Read by {@link #load}, written back by {@link #writeTo}.
 */
public record RulePackageManifest(
      @JsonProperty("generatedFrom") String generatedFrom,
      @JsonProperty("packages") List<Entry> packages) {

   /** The file name in the rules-src root. */
   public static final String FILE_NAME = "packages.json";

   /**
    * Unknown properties are ignored so an index carrying extra fields still loads.
    */
   private static final ObjectMapper READER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
   private static final ObjectMapper WRITER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

   public record Entry(
         @JsonProperty("file") String file,
         @JsonProperty("family") String family,
         @JsonProperty("standard") String standard,
         @JsonProperty("version") String version,
         @JsonProperty("ruleCount") int ruleCount,
         /** Extra standard references of the package; empty when absent and left out of the JSON when empty. */
         @JsonInclude(JsonInclude.Include.NON_EMPTY)
         @JsonProperty("standards") List<StandardRef> standards) {

      public Entry {
         // Null becomes an empty list, which NON_EMPTY then omits on write, so absent and empty
         // round-trip to the same JSON.
         standards = standards == null ? List.of() : List.copyOf(standards);
      }
   }

   public RulePackageManifest {
      // A missing stamp reads as the empty string, never null.
      generatedFrom = generatedFrom == null ? "" : generatedFrom;
      // The copy makes the list immutable; List.copyOf throws if any entry is null.
      packages = packages == null ? List.of() : List.copyOf(packages);
   }

   /** Convenience constructor with the default {@code generatedFrom} stamp. */
   public RulePackageManifest(List<Entry> packages) {
      this("rules-src", packages);
   }

   /** Load {@code packages.json} from the rules-src root; an absent file reads as the empty index. */
   public static RulePackageManifest load(Path rulesDir) throws IOException {
      Path path = rulesDir.resolve(FILE_NAME);
      if (!Files.exists(path)) {
         // An absent file yields an index stamped "rules-src" with no packages.
         return new RulePackageManifest(List.of());
      }
      try (InputStream in = Files.newInputStream(path)) {
         return READER.readValue(in, RulePackageManifest.class);
      }
   }

   /** Write the index back to the rules-src root. */
   public void writeTo(Path rulesDir) throws IOException {
      // The trailing newline ends the file with a line break.
      String json = WRITER.writeValueAsString(this) + '\n';
      Files.writeString(rulesDir.resolve(FILE_NAME), json, StandardCharsets.UTF_8);
   }

   /**
    * The entries for one standard and version, matched on the spelling-folded tokens ({@link #enc}).
    */
   public List<Entry> forStandardVersion(String standard, String version) {
      return packages.stream().filter(e -> eqTok(e.standard(), standard) && eqTok(e.version(), version)).toList();
   }

   private static boolean eqTok(String a, String b) {
      // A null on either side never matches, even null against null.
      return a != null && b != null && enc(a).equals(enc(b));
   }

   /** Folds a token: lower case, with dots and spaces turned into dashes. */
   public static String enc(String token) {
      // Folding makes "SDTM IG 3.2", "sdtm-ig-3-2" and "Sdtm.Ig 3-2" compare equal; other
      // separators such as underscores are left as they are.
      return token.toLowerCase(Locale.ROOT).replace('.', '-').replace(' ', '-');
   }

}
