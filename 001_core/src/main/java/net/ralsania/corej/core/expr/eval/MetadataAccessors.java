package net.ralsania.corej.core.expr.eval;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.corej.core.exec.DatasetIdentity;
import net.ralsania.corej.core.exec.DatasetResolver;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.LibraryAnswerability;
import net.ralsania.corej.core.exec.MetadataProvider;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.corej.core.gen.DefineXMLProvider;
import net.ralsania.corej.core.metadata.LibraryTemplates;
import net.ralsania.corej.core.metadata.MetadataKeys;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The metadata accessors ({@link MetadataAttribute}) and the bare metadata operands ({@code variable_label},
 * {@code library_variable_core}, {@code define_dataset_class}, {@code record_count}, ...): one attribute of a
 * variable or of a dataset, read from the data itself, the study's Define-XML or the standard's library. Without a
 * level the attribute's levels are read in cascade order and the first that knows it answers, passing over a level
 * the run has no metadata for; a level named explicitly must be there, since the rule's provider gate checks it.
 */
public final class MetadataAccessors {

    private static final String NAME = "name";
    private static final String LEVEL = "level";
    private static final String DATASET = "dataset";
    private static final String STEM = "stem";
    private static final String ADSL = "ADSL";

    /** A bare operand's prefix: what it describes, and the level it reads (null: the cascade). */
    private record Prefix(String text, MetadataAttribute.Scope scope, @Nullable MetadataLevel level) {
    }

    private static final List<Prefix> PREFIXES = List.of(
            new Prefix("library_variable_", MetadataAttribute.Scope.VARIABLE, MetadataLevel.LIBRARY),
            new Prefix("define_variable_", MetadataAttribute.Scope.VARIABLE, MetadataLevel.DEFINE),
            new Prefix("variable_", MetadataAttribute.Scope.VARIABLE, null),
            new Prefix("library_dataset_", MetadataAttribute.Scope.DATASET, MetadataLevel.LIBRARY),
            new Prefix("define_dataset_", MetadataAttribute.Scope.DATASET, MetadataLevel.DEFINE),
            new Prefix("dataset_", MetadataAttribute.Scope.DATASET, null));

    static final String RECORD_COUNT = "record_count";

    /** What an accessor reads: the table for the data level, the dataset for Define-XML, the domain for the library. */
    private record Target(@Nullable IDataTable table, @Nullable String dataset, @Nullable String domain,
            @Nullable String variable) {
    }

    private MetadataAccessors() {
    }

    /** The result type of an accessor: a number for a length or an order, else a text. */
    public static ExprType resultType(MetadataAttribute aAttr) {
        return numeric(aAttr) ? ExprType.Primitive.NUMBER : ExprType.Primitive.TEXT;
    }

    /** The static type of a bare metadata operand, null for a name that is none. */
    public static @Nullable ExprType operandType(String aName) {
        if (RECORD_COUNT.equals(aName)) {
            return ExprType.Primitive.NUMBER;
        }
        Prefix prefix = prefixOf(aName);
        if (prefix == null) {
            return aName.startsWith(MetadataExprScan.VLM_PREFIX) ? ExprType.Primitive.TEXT : null;
        }
        MetadataAttribute attr = attribute(prefix.scope(), aName.substring(prefix.text().length()));
        return attr == null ? ExprType.Primitive.TEXT : resultType(attr);
    }

    /** The level a bare metadata name reads at: its prefix's, else its accessor's only one; null for the cascade. */
    static @Nullable MetadataLevel operandLevel(String aName) {
        if (aName.startsWith(MetadataExprScan.VLM_PREFIX)) {
            return MetadataLevel.DEFINE;
        }
        Prefix prefix = prefixOf(aName);
        if (prefix == null || prefix.level() != null) {
            return prefix == null ? null : prefix.level();
        }
        MetadataAttribute attr = attribute(prefix.scope(), aName.substring(prefix.text().length()));
        return attr != null && attr.supportedLevels().size() == 1 && !attr.supports(MetadataLevel.DATA)
                ? attr.supportedLevels().getFirst() : null;
    }

    private static boolean numeric(MetadataAttribute aAttr) {
        return aAttr == MetadataAttribute.LENGTH || aAttr == MetadataAttribute.ORDER;
    }

    /** The explicit level of an accessor call, null when it reads the cascade. */
    static @Nullable MetadataLevel levelOf(MetadataAttribute aAttr, Expr.Call aCall) {
        Expr arg = levelArgument(aAttr, aCall);
        if (arg == null) {
            return null;
        }
        MetadataLevel level = arg instanceof Expr.Lit lit && lit.value() instanceof String s
                ? MetadataLevel.tryParse(s) : null;
        if (level == null || !aAttr.supports(level)) {
            throw new RuleDefinitionException(aAttr.functionName() + "(…) reads its metadata at "
                    + aAttr.supportedLevels() + ", and " + NameSlots.spelledName(arg) + " is none of them: name one of"
                    + " these levels as a string, e.g. \"" + aAttr.supportedLevels().getLast() + "\"");
        }
        return level;
    }

    /** The level operand: {@code level=}, else the positional operand that is not the name. */
    private static @Nullable Expr levelArgument(MetadataAttribute aAttr, Expr.Call aCall) {
        Expr keyword = aCall.kwargs().get(LEVEL);
        int named = NameSlots.accessorNamePosition(aAttr, aCall) >= 0 ? 1 : 0;
        return keyword != null ? keyword : aCall.args().size() > named ? aCall.args().getLast() : null;
    }

    /**
     * The kernel of an accessor call. Accessors are not registry functions: the compiler plans a call the registry
     * does not know through its {@link MetadataAttribute}.
     */
    static EvalFunction plan(MetadataAttribute aAttr, Expr.Call aCall) {
        MetadataLevel level = levelOf(aAttr, aCall);
        int position = NameSlots.accessorNamePosition(aAttr, aCall);
        Expr nameArg = position >= 0 ? aCall.args().get(position) : aCall.kwargs().get(NAME);
        ExprCompiler.ValuePlan names = nameArg == null ? null : namePlan(nameArg);
        Expr datasetArg = aCall.kwargs().get(DATASET);
        ExprCompiler.ValuePlan dataset = datasetArg == null ? null : namePlan(datasetArg);
        Expr stemArg = aCall.kwargs().get(STEM);
        if (stemArg != null && !(stemArg instanceof Expr.Lit lit && lit.value() instanceof String)) {
            throw new RuleDefinitionException(aAttr.functionName() + "(…)'s stem= names a stem as a string, e.g."
                    + " stem=\"*DY\"");
        }
        String stem = stemArg == null ? null : (String) ((Expr.Lit) stemArg).value();
        boolean variable = aAttr.scope() == MetadataAttribute.Scope.VARIABLE;
        DataValueType type = numeric(aAttr) ? DataValueType.LONG : DataValueType.STRING;
        return (run, args) -> {
            EvaluationContext ctx = run.ctx();
            String otherDataset = dataset == null ? null : ProviderFunctions.text(dataset.eval(run));
            Vector name = names == null ? null : names.eval(run);
            if (name == null || name instanceof ConstVector) {
                String n = name == null ? null : name.value(0).text();
                return ConstVector.of(read(ctx, aAttr, level, variable ? n : null, variable ? otherDataset : n, stem));
            }
            return new ComputedVector(run.rowCount(), type, row -> {
                String n = name.value(row).text();
                return n == null ? null : read(ctx, aAttr, level, variable ? n : null, variable ? otherDataset : n,
                        stem);
            });
        };
    }

    /** A name operand: a column-shaped reference names itself, {@code --} read as the dataset's prefix. */
    private static ExprCompiler.ValuePlan namePlan(Expr aOperand) {
        if (aOperand instanceof Expr.Ref ref && NameSlots.isColumnShapedRef(ref)) {
            return run -> ConstVector.of(Operands.columnName(ref, run.ctx()));
        }
        return ExprCompiler.value(aOperand);
    }

    /**
     * An attribute at a level, or by the cascade when the level is null; null when no level knows it.
     *
     * @param aVariable the variable, null for the one under the cursor (a variable accessor) or none
     * @param aDataset  another dataset to read, null for the context's own
     */
    static @Nullable Object read(EvaluationContext aCtx, MetadataAttribute aAttr, @Nullable MetadataLevel aLevel,
            @Nullable String aVariable, @Nullable String aDataset, @Nullable String aStem) {
        Target target = target(aCtx, aAttr.scope(), aVariable, aDataset, aAttr.functionName());
        if (aLevel != null) {
            return at(aCtx, aAttr, aLevel, target, aStem, true);
        }
        for (MetadataLevel level : aAttr.supportedLevels()) {
            Object value = at(aCtx, aAttr, level, target, aStem, false);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static @Nullable Object at(EvaluationContext aCtx, MetadataAttribute aAttr, MetadataLevel aLevel,
            Target aTarget, @Nullable String aStem, boolean aExplicit) {
        String function = aAttr.functionName();
        String text = switch (aLevel) {
            case DATA -> data(aAttr, aTarget);
            case DEFINE -> get(defineRow(aCtx, aTarget, aExplicit, function), key(aAttr, aLevel));
            case LIBRARY -> aAttr == MetadataAttribute.LABEL_TEMPLATE
                    ? labelTemplate(aCtx, aTarget, aStem, aExplicit, function)
                    : get(libraryRow(aCtx, aTarget, aExplicit, function), key(aAttr, aLevel));
        };
        if (text == null || text.isBlank()) {
            return null;
        }
        if (!numeric(aAttr)) {
            return text;
        }
        try {
            return Long.valueOf(text.strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Target target(EvaluationContext aCtx, MetadataAttribute.Scope aScope, @Nullable String aVariable,
            @Nullable String aDataset, String aFunction) {
        String variable = null;
        if (aScope == MetadataAttribute.Scope.VARIABLE) {
            variable = aVariable != null ? aVariable : aCtx.getCursorVariable();
            if (variable == null) {
                throw new RuleDefinitionException(aFunction + " reads a variable, and the rule names none and is not"
                        + " evaluated per variable: name it, e.g. " + aFunction + "(\"AETERM\")");
            }
            variable = Operands.columnName(new Expr.Ref(variable, OperandKind.COLUMN), aCtx);
        }
        String own = aCtx.datasetName();
        if (aDataset == null || aDataset.equalsIgnoreCase(own)) {
            return new Target(aCtx.getTable(), own, aCtx.getDomainName() != null ? aCtx.getDomainName() : own,
                    variable);
        }
        DatasetResolver resolver = aCtx.getDatasetResolver();
        IDataTable table = resolver == null ? null : resolver.resolve(aDataset);
        String domain = table == null ? null : DatasetIdentity.domainPrefix(table);
        return new Target(table, aDataset, domain != null ? domain : aDataset, variable);
    }

    /** The data level: the column's label, type and position, the table's label. */
    private static @Nullable String data(MetadataAttribute aAttr, Target aTarget) {
        IDataTable table = aTarget.table();
        if (table == null) {
            return null;
        }
        if (aTarget.variable() == null) {
            return aAttr == MetadataAttribute.DATASET_LABEL ? table.getMetaData().getLabel() : null;
        }
        int index = Operands.columnIndex(table, aTarget.variable());
        if (index < 0) {
            return null;
        }
        DataTableColumnMeta column = table.getMetaData().getColumn(index);
        return switch (aAttr) {
            case LABEL -> column.getLabel();
            case DATA_TYPE -> dataType(column.getType());
            case ORDER -> Integer.toString(index + 1);
            default -> null;
        };
    }

    /** The data's type in Define-XML's words, so that the data and the Define-XML compare. */
    private static @Nullable String dataType(DataValueType aType) {
        return switch (aType) {
            case STRING -> "text";
            case LONG -> "integer";
            case DOUBLE -> "float";
            case BOOLEAN -> "boolean";
            case DATE -> "date";
            case DATETIME -> "datetime";
            case TIME -> "time";
            case MISSING -> null;
        };
    }

    /** The key of an attribute in the rows of a level's provider. */
    private static String key(MetadataAttribute aAttr, MetadataLevel aLevel) {
        boolean define = aLevel == MetadataLevel.DEFINE;
        return switch (aAttr) {
            case LABEL, DATASET_LABEL -> "label";
            case DATA_TYPE -> "data_type";
            case LENGTH -> "length";
            case ORDER -> define ? "order_number" : "ordinal";
            case ROLE -> "role";
            case CORE -> "core";
            case CODELIST -> "codelist";
            case ORIGIN -> "origin_type";
            case LABEL_TEMPLATE -> LibraryTemplates.LABEL_TEMPLATE_KEY;
            case DATASET_CLASS -> define ? "class" : MetadataKeys.CLASS_NAME;
            case DATASET_STRUCTURE -> define ? "structure" : MetadataKeys.DATASET_STRUCTURE;
        };
    }

    /** The Define-XML row key a bare operand's suffix reads: its accessor's key, else the suffix itself. */
    static String defineKey(String aSuffix) {
        MetadataAttribute attr = attribute(MetadataAttribute.Scope.VARIABLE, aSuffix);
        return attr == null || !attr.supports(MetadataLevel.DEFINE) ? aSuffix : key(attr, MetadataLevel.DEFINE);
    }

    /** The Define-XML row of the target's variable, or of its dataset; null when the study has no Define-XML. */
    private static @Nullable Map<String, String> defineRow(EvaluationContext aCtx, Target aTarget, boolean aExplicit,
            String aFunction) {
        DefineXMLProvider define = define(aCtx, aExplicit, aFunction);
        if (define == null || aTarget.dataset() == null) {
            return null;
        }
        String variable = aTarget.variable();
        if (variable == null) {
            return define.getDatasetMetadata(aTarget.dataset());
        }
        return define.getVariables(aTarget.dataset()).stream().filter(r -> variable.equalsIgnoreCase(r.get("name")))
                .findFirst().orElse(null);
    }

    static @Nullable DefineXMLProvider define(EvaluationContext aCtx, boolean aExplicit, String aFunction) {
        DefineXMLProvider define = aCtx.getDefineProvider();
        if (define == null && aExplicit) {
            throw new UngatedProviderReachException(aFunction, "Define-XML metadata, which the study does not have");
        }
        return define;
    }

    /** The library's metadata of the target's variable, or of its domain; null when the run has no library. */
    private static @Nullable Map<String, String> libraryRow(EvaluationContext aCtx, Target aTarget,
            boolean aExplicit, String aFunction) {
        MetadataProvider library = library(aCtx, aExplicit, aFunction);
        if (library == null || aTarget.domain() == null) {
            return null;
        }
        return aTarget.variable() == null ? library.getDatasetMetadata(aTarget.domain())
                : library.getVariableMetadata(aTarget.domain(), aTarget.variable());
    }

    static @Nullable MetadataProvider library(EvaluationContext aCtx, boolean aExplicit, String aFunction) {
        MetadataProvider library = aCtx.getMetadataProvider();
        if (LibraryAnswerability.libraryAnswerable(library)) {
            return library;
        }
        if (aExplicit) {
            throw new UngatedProviderReachException(aFunction, "the standard's library metadata, which the run could"
                    + " not load");
        }
        return null;
    }

    /**
     * The label template of a variable: its own domain's library variables, then ADSL's, then the {@code *SUFFIX}
     * stems among them; with {@code stem=} the template that stem gives.
     */
    private static @Nullable String labelTemplate(EvaluationContext aCtx, Target aTarget, @Nullable String aStem,
            boolean aExplicit, String aFunction) {
        MetadataProvider library = library(aCtx, aExplicit, aFunction);
        if (library == null || aTarget.domain() == null) {
            return null;
        }
        List<LibraryTemplates.Entry> own = entries(library.getDomainVariables(aTarget.domain()));
        List<LibraryTemplates.Entry> adsl = ADSL.equalsIgnoreCase(aTarget.domain()) ? List.of()
                : entries(library.getDomainVariables(ADSL));
        LibraryTemplates.Candidates candidates = new LibraryTemplates.Candidates(own, adsl,
                LibraryTemplates.stemsOf(Stream.concat(own.stream(), adsl.stream()).toList()));
        return LibraryTemplates.resolve(aTarget.variable(), candidates)
                .get(aStem == null ? LibraryTemplates.LABEL_TEMPLATE_KEY : LibraryTemplates.stemKey(aStem));
    }

    private static List<LibraryTemplates.Entry> entries(List<Map<String, String>> aRows) {
        return aRows.stream().filter(r -> r.get(NAME) != null)
                .map(r -> new LibraryTemplates.Entry(r.get(NAME), r)).toList();
    }

    /** A row's value of a key in any letter case. */
    static @Nullable String get(@Nullable Map<String, String> aRow, String aKey) {
        if (aRow == null) {
            return null;
        }
        String value = aRow.get(aKey);
        if (value != null) {
            return value;
        }
        for (Map.Entry<String, String> e : aRow.entrySet()) {
            if (e.getKey().equalsIgnoreCase(aKey)) {
                return e.getValue();
            }
        }
        return null;
    }

    // ---- Bare operands --------------------------------------------------------------------------------------

    private static @Nullable Prefix prefixOf(String aName) {
        for (Prefix prefix : PREFIXES) {
            if (aName.startsWith(prefix.text()) && aName.length() > prefix.text().length()) {
                return prefix;
            }
        }
        return null;
    }

    /** The accessor a bare operand's suffix names: {@code label} for {@code variable_label}, {@code label_template}. */
    private static @Nullable MetadataAttribute attribute(MetadataAttribute.Scope aScope, String aSuffix) {
        String scoped = (aScope == MetadataAttribute.Scope.VARIABLE ? "variable_" : "dataset_") + aSuffix;
        MetadataAttribute attr = MetadataAttribute.fromFunction(scoped);
        if (attr == null) {
            attr = MetadataAttribute.fromFunction(aSuffix);
        }
        return attr != null && attr.scope() == aScope ? attr : null;
    }

    /**
     * The value of a bare metadata name that the table has no column of: the accessor its suffix names (the
     * variable under the cursor for a variable name), else the Define-XML's or the library's row key of that name;
     * null when the name is no metadata operand.
     */
    static @Nullable Vector operand(EvalRun aRun, String aName) {
        EvaluationContext ctx = aRun.ctx();
        if (RECORD_COUNT.equals(aName)) {
            return ConstVector.of(ctx.getTable().getRowCount());
        }
        if (aName.startsWith(MetadataExprScan.VLM_PREFIX)) {
            return ValueLevelMetadata.read(aRun, aName.substring(MetadataExprScan.VLM_PREFIX.length()));
        }
        Prefix prefix = prefixOf(aName);
        if (prefix == null) {
            return null;
        }
        String suffix = aName.substring(prefix.text().length());
        MetadataAttribute attr = attribute(prefix.scope(), suffix);
        if (attr != null && (prefix.level() == null || attr.supports(prefix.level()))) {
            return ConstVector.of(read(ctx, attr, prefix.level(), null, null, null));
        }
        Target target = target(ctx, prefix.scope(), null, null, aName);
        for (MetadataLevel level : prefix.level() == null ? List.of(MetadataLevel.DEFINE, MetadataLevel.LIBRARY)
                : List.of(prefix.level())) {
            boolean explicit = prefix.level() != null;
            String value = get(level == MetadataLevel.DEFINE ? defineRow(ctx, target, explicit, aName)
                    : libraryRow(ctx, target, explicit, aName), suffix);
            if (value != null && !value.isBlank()) {
                return ConstVector.of(value);
            }
        }
        return ConstVector.of(null);
    }
}
