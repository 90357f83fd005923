package net.ralsania.corej.core.run;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/** What a CORE run validates, with which rules and metadata, and how. */
@Getter
@Builder(builderClassName = "Builder")
public final class StudyValidationParams {

  /** The manager the data library and the reference libraries are opened through. */
  private final IDataTableManager manager;

  /** The URI of the library whose datasets are validated. */
  private final String dataLibrary;

  /**
   * Per library URI, its datasets by name, each read when first used; the run reads the datasets of the data
   * library and the reference libraries only through these.
   */
  @lombok.Builder.Default
  private final Map<String, Map<String, Supplier<IDataTable>>> datasets = Map.of();

  /** The URIs of libraries whose datasets the rules see but which are not validated. */
  @lombok.Builder.Default
  private final List<String> referenceData = List.of();

  /** The short names of the rule packages: {@code <rulesDir>/rules-<short>.json}. */
  @lombok.Builder.Default
  private final List<String> rulesPackages = List.of();

  /** Extra rule package files layered on top of the packages. */
  @lombok.Builder.Default
  private final List<String> rulesFiles = List.of();

  /** The rule ids to run, all when empty. */
  @lombok.Builder.Default
  private final List<String> includeRules = List.of();

  /** The rule ids not to run. */
  @lombok.Builder.Default
  private final List<String> excludeRules = List.of();

  /** The metadata products, highest precedence first; empty derives them from the rule packages. */
  @lombok.Builder.Default
  private final List<String> metadataProducts = List.of();

  /** The CT package ids; the first of each terminology root is used. */
  @lombok.Builder.Default
  private final List<String> controlledTerminologyPackages = List.of();

  /** The names of the datasets to validate, all when empty. */
  @lombok.Builder.Default
  private final Set<String> datasetFilter = Set.of();

  /** The threads the rules of one dataset run on. */
  @lombok.Builder.Default
  private final int ruleThreads = 1;

  /** The cap of findings per rule and dataset: null for the engine default, zero or less for none. */
  private final @Nullable Integer maxErrorsPerRule;

  /**
   * Null is handed to the Define-XML provider as no path.
   */
  private final @Nullable String defineXmlPath;
  private final @Nullable String defineVersion;
  /**
   * When set, a rule whose Scope names use cases runs only if this is one of them; null runs every
   * rule regardless of use case.
   */
  private final @Nullable String useCase;
  /**
   * Null uses StudyValidationService.effectiveRulesDir().
   */
  private final @Nullable String rulesDir;
  /**
   * Read only when no pickle cache is given; null falls back to the configured metadata cache,
   * else the default one.
   */
  private final @Nullable String cacheDir;
  /**
   * When set, seeded into a temporary directory that replaces the cache directory and is deleted
   * once the metadata is loaded.
   */
  private final @Nullable String pickleCacheDir;
  private final @Nullable String dictionariesDir;

  /** The version per dictionary type; a type not named uses the store's bound version. */
  @lombok.Builder.Default
  private final Map<String, String> dictionaryVersions = Map.of();

  /** The lowest severity reported. */
  @lombok.Builder.Default
  private final Severity severityThreshold = Severity.WARNING;

  /**
   * Null reports nothing; otherwise called on the validating thread, once before the first dataset
   * and after each one.
   */
  private final @Nullable ProgressListener progressListener;

  /** Polled between datasets; true cancels the run. */
  private final @Nullable BooleanSupplier cancellation;
}
