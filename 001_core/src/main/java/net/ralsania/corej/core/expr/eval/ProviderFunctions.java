/*
 * Registers metadata-backed functions in FunctionRegistry, each built as a FunctionDescriptor
 * whose lambda reads its per-call operands through text and texts, from row 0 of each argument
 * vector. Most descriptors are tagged with a provider kind (LIBRARY, TERMINOLOGY or DICTIONARY).
 * The filtered and dictionary factories build families of similar descriptors that differ only in
 * name, data source or the test they apply. Value functions return one constant vector for the
 * whole call. Predicate functions fill a BitSet with one bit per row. When the terminology or
 * coding dictionaries a call needs were not loaded, the call throws UngatedProviderReachException
 * instead of answering.
 */
package net.ralsania.corej.core.expr.eval;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.corej.core.exec.DatasetIdentity;
import net.ralsania.corej.core.exec.DatasetResolver;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.MetadataProvider;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.corej.core.gen.DefineXMLProvider;
import net.ralsania.corej.core.metadata.dictionary.InstalledDictionaries;
import net.ralsania.corej.core.run.CtSelection;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * The functions answered from the run's metadata: the standard's library (dataset metadata, the variables a
 * metadata key selects), controlled terminology and the study's Define-XML codelists, the coding dictionaries; the
 * study's datasets ({@code variable_count}); and {@code define_available()}, the guard of a Define-XML read.
 */
public final class ProviderFunctions {

    private static final ExprType TEXT = ExprType.Primitive.TEXT;
    private static final ExprType TEXTS = new ExprType.ListOf(ExprType.Primitive.TEXT);
    /**
     * The parameter name of the dictionary type, which is also passed to withProvider for every
     * dictionary predicate.
     */
    private static final String DICTIONARY = "dictionary";
    private static final String CASE_SENSITIVE = "case_sensitive";

    /** One dictionary test over a row's operand texts. */
    @FunctionalInterface
    private interface DictionaryTest {
        /**
         * The values array holds the row's operand texts in declared order, none of them blank.
         * The level is null when the call names none.
         */
        boolean holds(InstalledDictionaries.Dictionary aDictionary, String[] aValues, @Nullable String aLevel,
                boolean aCaseSensitive);
    }

    private ProviderFunctions() {
    }

    /**
     * Adds every descriptor to the registry. The dictionary predicates differ only in their test
     * lambda and operand names.
     */
    public static void register() {
        FunctionRegistry.register(FunctionDescriptor.of("define_available", FunctionDescriptor.Kind.PREDICATE,
                ExprType.Primitive.BOOLEAN, (run, args) -> {
                    BitSet out = new BitSet(run.rowCount());
                    // Sets bits 0 to rowCount-1 when a Define-XML provider is present, and none
                    // otherwise. For example, 5 rows with a provider set bits 0 to 4.
                    out.set(0, run.ctx().getDefineProvider() != null ? run.rowCount() : 0);
                    return out;
                }));
        FunctionRegistry.register(FunctionDescriptor.of("extract_metadata", FunctionDescriptor.Kind.VALUE, TEXT,
                ProviderFunctions::extractMetadata, Parameter.required("name", TEXT))
                .withProvider(FunctionDescriptor.ProviderKind.LIBRARY, null));
        // Carries no provider tag. It counts over the study's datasets, not over library metadata,
        // and returns one number for every row.
        FunctionRegistry.register(FunctionDescriptor.of("variable_count", FunctionDescriptor.Kind.VALUE,
                ExprType.Primitive.NUMBER, (run, args) -> ConstVector.of(variableCount(run.ctx(), text(args.get(0)))),
                Parameter.required("name", TEXT)));
        FunctionRegistry.register(filtered("get_dataset_filtered_variables", false));
        // The model form lists the domain's library model variables rather than the dataset's own
        // columns.
        FunctionRegistry.register(filtered("get_model_filtered_variables", true));
        FunctionRegistry.register(FunctionDescriptor.of("codelist_terms", FunctionDescriptor.Kind.VALUE, TEXTS,
                (run, args) -> ConstVector.of(codelistTerms(run.ctx(), texts(args.get(0)))),
                Parameter.required("codelists", ExprType.Primitive.ANY))
                .withProvider(FunctionDescriptor.ProviderKind.TERMINOLOGY, null));
        FunctionRegistry.register(FunctionDescriptor.of("valid_codelist_dates", FunctionDescriptor.Kind.VALUE, TEXTS,
                (run, args) -> ConstVector.of(codelistDates(run.ctx(), texts(args.get(0)))),
                Parameter.required("ct_package_types", ExprType.Primitive.ANY))
                .withProvider(FunctionDescriptor.ProviderKind.TERMINOLOGY, null));
        FunctionRegistry.register(dictionary("valid_external_dictionary_value",
                (d, v, level, cs) -> d.hasText(v[0], level, cs), "value"));
        // Looks up the exact code first. Only when case_sensitive is off does it retry with the
        // stripped, upper-cased code, so "abc" is also tried as "ABC".
        FunctionRegistry.register(dictionary("valid_external_dictionary_code",
                (d, v, level, cs) -> d.hasCode(v[0], level) || !cs && d.hasCode(upper(v[0]), level), "code"));
        FunctionRegistry.register(dictionary("valid_external_dictionary_code_term_pair",
                (d, v, level, cs) -> d.hasCodeAndText(v[0], v[1], level, cs), "code", "term"));
        // Case-insensitive mode upper-cases both the code and the parent before the second lookup.
        FunctionRegistry.register(dictionary("valid_external_dictionary_hierarchy",
                (d, v, level, cs) -> d.hasParent(v[0], level, v[1])
                        || !cs && d.hasParent(upper(v[0]), level, upper(v[1])), "code", "parent"));
        FunctionRegistry.register(dictionary("dictionary_has_decode", (d, v, level, cs) -> {
            String decode = d.decode(v[0], level);
            // The decode is compared against the stripped second operand: exactly when
            // case-sensitive, otherwise ignoring case. A code with no decode never holds.
            return decode != null && (cs ? decode.equals(v[1].strip()) : decode.equalsIgnoreCase(v[1].strip()));
        }, "code", "decode"));
    }

    /** The value of one key of the dataset's library metadata ({@code StandardName}, {@code ClassName}, ...). */
    private static Vector extractMetadata(EvalRun aRun, List<Vector> aArgs) {
        // A null library or a null key yields a missing value instead of a lookup.
        MetadataProvider library = MetadataAccessors.library(aRun.ctx(), true, "extract_metadata");
        String key = text(aArgs.get(0));
        return ConstVector.of(library == null || key == null ? null
                : MetadataAccessors.get(library.getDatasetMetadata(domainOf(aRun.ctx())), key));
    }

    private static String domainOf(EvaluationContext aCtx) {
        // Prefers the domain name, then the dataset name, and falls back to the empty string so
        // that library lookups always get a key.
        String domain = aCtx.getDomainName() != null ? aCtx.getDomainName() : aCtx.datasetName();
        return domain == null ? "" : domain;
    }

    /** How many of the study's datasets have the variable, {@code --} standing for each one's own prefix. */
    private static @Nullable Long variableCount(EvaluationContext aCtx, @Nullable String aName) {
        if (aName == null) {
            return null;
        }
        DatasetResolver resolver = aCtx.getDatasetResolver();
        List<@Nullable IDataTable> tables = new ArrayList<>();
        // Without a resolver only the current table is checked, so the count can only be 0 or 1.
        if (resolver == null) {
            tables.add(aCtx.getTable());
        } else {
            resolver.datasetNames().forEach(n -> tables.add(resolver.resolve(n)));
        }
        long count = 0;
        for (IDataTable table : tables) {
            // A dataset the resolver cannot open yields null. It has no prefix and is never
            // counted.
            String prefix = table == null ? null : DatasetIdentity.domainPrefix(table);
            // Substitutes each dataset's own prefix: "--SEQ" becomes "AESEQ" on a dataset with
            // prefix AE. A name without "--", or a table without a prefix, is used as given.
            String column = prefix == null ? aName : aName.replace("--", prefix);
            // The column is matched exactly first, then in any letter case.
            if (table != null && Operands.columnIndex(table, column) >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The dataset's columns, or its domain's model variables, whose library metadata of {@code key_name}
     * ({@code role}, {@code core}, ...) is {@code key_value} (or one of its members), in any letter case.
     */
    private static FunctionDescriptor filtered(String aName, boolean aModel) {
        return FunctionDescriptor.of(aName, FunctionDescriptor.Kind.VALUE, TEXTS, (run, args) -> {
            EvaluationContext ctx = run.ctx();
            MetadataProvider library = MetadataAccessors.library(ctx, true, aName);
            // Both the key and the wanted values come from row 0, because they are the same for
            // the whole call.
            String key = text(args.get(0));
            List<String> wanted = texts(args.get(1));
            String domain = domainOf(ctx);
            List<String> out = new ArrayList<>();
            if (library != null && key != null) {
                if (aModel) {
                    // Model variable names are written with "--" and are resolved to the current
                    // dataset's prefix before being returned.
                    String prefix = DatasetIdentity.variableWildcardPrefix(ctx.getTable(), ctx.getDomainPrefix());
                    for (Map<String, String> row : library.getModelVariables(domain)) {
                        String name = row.get("name");
                        if (name != null && matches(MetadataAccessors.get(row, key), wanted)) {
                            out.add(prefix == null ? name : name.replace("--", prefix));
                        }
                    }
                } else {
                    // Walks the dataset's columns in table order, so the result keeps that order.
                    for (int i = 0; i < ctx.getTable().getMetaData().getColumnCount(); i++) {
                        String column = ctx.getTable().getMetaData().getColumn(i).getName();
                        if (matches(MetadataAccessors.get(library.getVariableMetadata(domain, column), key), wanted)) {
                            out.add(column);
                        }
                    }
                }
            }
            return ConstVector.of(out);
        }, Parameter.required("key_name", TEXT), Parameter.required("key_value", ExprType.Primitive.ANY))
                .withProvider(FunctionDescriptor.ProviderKind.LIBRARY, null);
    }

    private static boolean matches(@Nullable String aValue, List<String> aWanted) {
        // Only the metadata value is stripped; each wanted text is compared as given, ignoring
        // case.
        return aValue != null && aWanted.stream().anyMatch(w -> w.equalsIgnoreCase(aValue.strip()));
    }

    /**
     * The terms of the named codelists: a codelist the study's Define-XML gives its dataset's variables (by OID or
     * name) with its coded values, any other with its submission values in the run's CT packages.
     */
    private static List<String> codelistTerms(EvaluationContext aCtx, List<String> aCodelists) {
        DefineXMLProvider define = aCtx.getDefineProvider();
        // Define-XML terms are used only when a Define provider and a dataset name are both
        // present; otherwise every codelist falls through to controlled terminology.
        List<Map<String, String>> defined = define == null || aCtx.datasetName() == null ? List.of()
                : define.getCodelistTerms(aCtx.datasetName());
        // A LinkedHashSet drops duplicate terms across codelists while keeping first-seen order.
        Set<String> out = new LinkedHashSet<>();
        for (String codelist : aCodelists) {
            // A Define row matches on its codelist OID or its name, in any letter case. Rows
            // without a coded value are dropped.
            List<String> terms = defined.stream().filter(r -> codelist.equalsIgnoreCase(r.get("codelist"))
                    || codelist.equalsIgnoreCase(r.get("codelist_name"))).map(r -> r.get("coded_value"))
                    .filter(v -> v != null).toList();
            // Controlled terminology is consulted only when Define-XML gives the codelist no
            // terms. It throws when terminology is absent or marked unavailable.
            if (terms.isEmpty()) {
                MetadataProvider metadata = aCtx.getMetadataProvider();
                if (metadata == null || metadata.isTerminologyUnavailable()) {
                    throw new UngatedProviderReachException("codelist_terms", "controlled terminology for "
                            + codelist + ", which the run did not load");
                }
                terms = metadata.getCodelistTerms(codelist);
            }
            out.addAll(terms);
        }
        return List.copyOf(out);
    }

    /** The release dates of the published CT packages of the given roots ({@code sdtmct}, or {@code SDTM}). */
    private static List<String> codelistDates(EvaluationContext aCtx, List<String> aTypes) {
        MetadataProvider metadata = aCtx.getMetadataProvider();
        if (metadata == null || metadata.isTerminologyUnavailable()) {
            throw new UngatedProviderReachException("valid_codelist_dates", "the published CT packages, which the"
                    + " run did not load");
        }
        Set<String> roots = new LinkedHashSet<>();
        for (String type : aTypes) {
            String root = type.strip().toLowerCase(Locale.ROOT);
            // Normalises each root to lower case ending in "ct": "SDTM" becomes "sdtmct", and
            // "sdtmct" stays as it is.
            roots.add(root.endsWith("ct") ? root : root + "ct");
        }
        List<String> out = new ArrayList<>();
        for (String id : metadata.getPublishedCtPackages()) {
            String root = CtSelection.rootOf(id);
            if (root != null && roots.contains(root)) {
                // Keeps the package id after its root and one separator character.
                out.add(id.strip().substring(root.length() + 1));
            }
        }
        return out;
    }

    /**
     * A dictionary predicate over its operands, then {@code dictionary} (the type: {@code meddra}, {@code whodrug},
     * ...), {@code level} (PT, LLT, ...; any level when absent) and {@code case_sensitive} (true when absent). A row
     * with a missing operand does not hold.
     */
    private static FunctionDescriptor dictionary(String aName, DictionaryTest aTest, String... aOperands) {
        // The parameter order is the operands, then dictionary, level and case_sensitive. Index n,
        // the operand count, locates these three trailing arguments.
        List<Parameter> params = new ArrayList<>();
        for (String operand : aOperands) {
            params.add(Parameter.required(operand, TEXT));
        }
        params.add(Parameter.required(DICTIONARY, TEXT));
        params.add(Parameter.optional("level", TEXT));
        params.add(Parameter.optional(CASE_SENSITIVE, ExprType.Primitive.BOOLEAN));
        int n = aOperands.length;
        return FunctionDescriptor.of(aName, FunctionDescriptor.Kind.PREDICATE, ExprType.Primitive.BOOLEAN,
                (run, args) -> {
                    // The dictionary is resolved once per call, so a missing or unreadable
                    // dictionary fails before any row is tested.
                    InstalledDictionaries.Dictionary dictionary = dictionary(run.ctx(), aName, text(args.get(n)));
                    String level = text(args.get(n + 1));
                    // Absent means case-sensitive. Only the text "false", in any letter case,
                    // turns it off: "FALSE" gives false, while "no" still gives true.
                    boolean caseSensitive = args.get(n + 2) == null
                            || !"false".equalsIgnoreCase(text(args.get(n + 2)));
                    BitSet out = new BitSet(run.rowCount());
                    // The array is reused for every row, so a test must not keep a reference to
                    // it.
                    String[] values = new String[n];
                    rows:
                    for (int row = 0; row < run.rowCount(); row++) {
                        for (int i = 0; i < n; i++) {
                            values[i] = args.get(i).value(row).text();
                            // A missing or blank operand skips the row, leaving its bit clear, so
                            // that row does not hold.
                            if (values[i] == null || values[i].isBlank()) {
                                continue rows;
                            }
                        }
                        out.set(row, aTest.holds(dictionary, values, level, caseSensitive));
                    }
                    return out;
                }, params.toArray(Parameter[]::new)).withProvider(FunctionDescriptor.ProviderKind.DICTIONARY,
                DICTIONARY);
    }

    private static InstalledDictionaries.Dictionary dictionary(EvaluationContext aCtx, String aFunction,
            @Nullable String aType) {
        InstalledDictionaries dictionaries = aCtx.getDictionaries();
        // A null reason from notInstalledReason means the type is installed. Any other reason is
        // reported in the exception.
        String reason = aType == null ? "no dictionary type" : dictionaries == null ? "coding dictionaries, which"
                + " the run did not open" : dictionaries.notInstalledReason(aType);
        if (reason != null || aType == null || dictionaries == null) {
            throw new UngatedProviderReachException(aFunction, String.valueOf(reason));
        }
        try {
            // A read failure is rethrown unchecked with the dictionary type. Unlike a missing
            // dictionary, it is not reported as an ungated reach.
            return Objects.requireNonNull(dictionaries.dictionary(aType));
        } catch (IOException e) {
            throw new UncheckedIOException("The installed " + aType + " dictionary cannot be read (" + e.getMessage()
                    + "); install it again from Manage CDISC Dictionaries.", e);
        }
    }

    private static String upper(String aText) {
        return aText.strip().toUpperCase(Locale.ROOT);
    }

    /** The text of a per-call operand, null when absent or missing. */
    static @Nullable String text(@Nullable Vector aArg) {
        // Per-call operands are constant across rows, so row 0 stands for all of them. An absent
        // argument gives null.
        return aArg == null ? null : aArg.value(0).text();
    }

    /** The present member texts of a per-call operand: a list's members, or the one value. */
    static List<String> texts(@Nullable Vector aArg) {
        Object value = aArg == null ? null : aArg.value(0).resolved();
        // A non-list value becomes a one-element list, or an empty list when it is missing.
        if (!(value instanceof Collection<?> members)) {
            String text = text(aArg);
            return text == null ? List.of() : List.of(text);
        }
        List<String> out = new ArrayList<>();
        for (Object member : members) {
            // Null and missing members are skipped. Numbers are turned into text in their
            // canonical form through memberText.
            if (member != null && Primitives.MemberSet.missingIdentityOfMember(member) == null) {
                out.add(Primitives.memberText(member));
            }
        }
        return out;
    }
}
