package net.ralsania.corej.core.expr.eval;

import java.util.Locale;
import java.util.Objects;
import java.util.function.LongFunction;

import net.ralsania.corej.core.exec.BindingValue;
import net.ralsania.corej.core.exec.DatasetIdentity;
import net.ralsania.corej.core.exec.EvaluationContext;
import net.ralsania.corej.core.exec.ExprPrefixResolver;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.exec.JoinLookup;
import net.ralsania.corej.core.expr.RuleDefinitionException;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** The plans of the operands an expression names: columns, bindings and the run's builtins. */
final class Operands {

    /** An absent column read where a number is expected: a missing number. */
    private static final ConstVector ABSENT_NUMBER = ConstVector.of(null);

    /** An absent column read elsewhere: a missing text. */
    private static final ConstVector ABSENT_TEXT =
            new ConstVector(null, DataValueType.STRING, TypedValue.resolved(DataValueType.STRING, null));

    private Operands() {
    }

    static ExprCompiler.ValuePlan plan(Expr.Ref aRef) {
        return switch (aRef.kind()) {
            case COLUMN, WILDCARD_COLUMN -> run -> column(run, aRef);
            case DOTTED_REF -> run -> joined(run, aRef);
            case OPERATION_REF -> run -> binding(run.ctx(), aRef.name());
            // Drops the first character of the name, the one the error below prints as '$', so
            // "$domain" looks up "domain".
            case BUILTIN -> run -> ConstVector.of(builtin(run.ctx(), aRef.name().substring(1)));
            case MATCHED_FLAG -> run -> matched(run, aRef);
        };
    }

    /** The column a reference names in the context: {@code --} resolved to the dataset's prefix. */
    static String columnName(Expr.Ref aRef, EvaluationContext aCtx) {
        String prefix = DatasetIdentity.variableWildcardPrefix(aCtx.getTable(), aCtx.getDomainPrefix());
        Expr resolved = ExprPrefixResolver.resolve(aRef, prefix, aCtx.getDomainName());
        // When the resolver gives back something other than a reference, the name as written is
        // used.
        return resolved instanceof Expr.Ref r ? r.name() : aRef.name();
    }

    /** The index of a column by name, matched exactly, else in any letter case; -1 when the table has none. */
    static int columnIndex(IDataTable aTable, String aName) {
        DataTableMeta meta = aTable.getMetaData();
        // An exact match wins. The case-insensitive scan below returns the first match in column
        // order, so a table with both "AESEQ" and "aeseq" reads the exact spelling.
        int index = meta.getColumnIndex(aName);
        if (index >= 0) {
            return index;
        }
        for (int i = 0; i < meta.getColumnCount(); i++) {
            if (meta.getColumn(i).getName().equalsIgnoreCase(aName)) {
                return i;
            }
        }
        return -1;
    }

    private static Vector column(EvalRun aRun, Expr.Ref aRef) {
        EvaluationContext ctx = aRun.ctx();
        String name = columnName(aRef, ctx);
        IDataTable table = ctx.getTable();
        int index = columnIndex(table, name);
        // A SUPP qualifier is consulted only when the table has no column of that name, so a table
        // column always takes precedence.
        IDataTableColumn supp = index < 0 ? ctx.suppQualifier(name) : null;
        if (index < 0 && supp == null) {
            // A metadata name (variable_label, define_dataset_class, record_count, ...) the table has no column of.
            Vector metadata = aRef.kind() == OperandKind.COLUMN ? MetadataAccessors.operand(aRun, name) : null;
            if (metadata != null) {
                return metadata;
            }
            // The expectations name columns as written (--SEQ); either spelling reads a missing number.
            boolean numeric = ctx.getNumericExpectedColumns().contains(name)
                    || ctx.getNumericExpectedColumns().contains(aRef.name());
            return numeric ? ABSENT_NUMBER : ABSENT_TEXT;
        }
        Vector v = supp == null
                ? new ColumnVector(table.getColumn(index), table.getMetaData().getColumn(index).getType())
                : new ColumnVector(supp, suppType(ctx, name));
        // With a nonzero offset, the vector's row r reads table row r + offset: a run of 50 rows
        // at offset 100 reads rows 100 to 149.
        return aRun.offset() == 0 ? v : ComputedVector.remapped(v, aRun.rowCount(), r -> r + aRun.offset());
    }

    /** The declared type of a SUPP qualifier: that of its merged-view column. */
    private static DataValueType suppType(EvaluationContext aCtx, String aName) {
        // Fails with NullPointerException when the context has no merged view.
        IDataTable view = Objects.requireNonNull(aCtx.getMergedView()).view();
        return view.getMetaData().getColumn(view.getMetaData().getColumnIndex(aName)).getType();
    }

    /** {@code Q.COL}: the column Q's Match_Datasets entry joins, else a column of the table spelled so. */
    private static Vector joined(EvalRun aRun, Expr.Ref aRef) {
        EvaluationContext ctx = aRun.ctx();
        // The qualifier is the text before the first '.', and the column is everything after it:
        // "Q.A.B" gives Q and "A.B".
        String qualifier = aRef.name().substring(0, aRef.name().indexOf('.'));
        JoinLookup lookup = ctx.joins().get(qualifier);
        if (lookup == null) {
            // With no join declared for the qualifier, the whole dotted name is read as a column
            // of the table.
            return column(aRun, aRef);
        }
        String column = aRef.name().substring(qualifier.length() + 1);
        LongFunction<IDataValue> reader = lookup.columnReader(ctx.getTable(), column,
                ctx.getNumericExpectedColumns().contains(aRef.name()));
        DataValueType type = lookup.declaredTypeOf(column);
        // A column the join declares as MISSING type is typed as text.
        return new ComputedVector(aRun.rowCount(), type == DataValueType.MISSING ? DataValueType.STRING : type,
                r -> reader.apply(r + aRun.offset()));
    }

    /** {@code Q.$matched}: whether the row found a record of Q's Match_Datasets entry. */
    private static Vector matched(EvalRun aRun, Expr.Ref aRef) {
        String qualifier = aRef.name().substring(0, aRef.name().indexOf('.'));
        JoinLookup lookup = aRun.ctx().joins().get(qualifier);
        if (lookup == null) {
            // Raised when the plan runs, not when the rule is compiled.
            throw new RuleDefinitionException("the matched flag " + aRef.name()
                    + " is read only on a rule whose Match_Datasets declare " + qualifier);
        }
        IDataTable table = aRun.ctx().getTable();
        return new ComputedVector(aRun.rowCount(), DataValueType.BOOLEAN,
                r -> lookup.matchedRow(table, r + aRun.offset()));
    }

    private static @Nullable Vector binding(EvaluationContext aCtx, String aName) {
        Object held = aCtx.getVariables().get(aName);
        return switch (held) {
            // Map.get returns null both for an undeclared name and for a name bound to null, so
            // both are reported as undeclared.
            case null -> throw new RuleDefinitionException("the binding " + aName + " is not declared — declare it in"
                    + " the rule's Bindings");
            // A BindingValue is computed against this context, a Vector is used as it is, and any
            // other object becomes a constant.
            case BindingValue value -> value.value(aCtx);
            case Vector vector -> vector;
            default -> ConstVector.of(held);
        };
    }

    /** The value of a builtin operand: the dataset, its domain, the standard and version of the run. */
    private static @Nullable String builtin(EvaluationContext aCtx, String aName) {
        // Builtin names match in any letter case.
        return switch (aName.toLowerCase(Locale.ROOT)) {
            case "dataset_name" -> aCtx.datasetName();
            case "domain" -> aCtx.getDomainName();
            case "standard" -> aCtx.getStandard();
            case "standard_version" -> aCtx.getStandardVersion();
            default -> throw new RuleDefinitionException("unknown builtin $" + aName);
        };
    }
}
