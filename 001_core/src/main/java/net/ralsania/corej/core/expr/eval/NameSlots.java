package net.ralsania.corej.core.expr.eval;

import java.util.List;

import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ExprType;

import org.jspecify.annotations.Nullable;

/**
 * Where a function argument is a column name (a name slot).
 */
public final class NameSlots {

    private NameSlots() {}

    /**
     * Whether a parameter is a name slot: tagged {@code nameSlot}, or typed as a dataset reference.
     */
    public static boolean isNameSlot(Parameter parameter) {
        // A dataset-reference parameter counts as a name slot even when it is not tagged.
        return parameter.nameSlot() || parameter.type() == ExprType.Primitive.DATASET_REFERENCE;
    }

    /**
     * Whether the call's argument at the given position is a name slot. A registered function answers
     * through its parameter at that position; otherwise a metadata accessor answers through
     * {@link #accessorNamePosition}.
     */
    public static boolean isNameSlot(Expr.Call call, int position) {
        // A registered descriptor takes precedence; the metadata-accessor rule is consulted only
        // for names the registry does not know.
        FunctionDescriptor d = FunctionRegistry.descriptor(call.name());
        if (d != null) {
            Parameter p = parameterAt(d, position);
            return p != null && isNameSlot(p);
        }
        MetadataAttribute attr = MetadataAttribute.fromFunction(call.name());
        // A position of -1 from accessorNamePosition never equals a real argument index, so such
        // calls have no positional name slot.
        return attr != null && position == accessorNamePosition(attr, call);
    }

    /**
     * Whether an expression is a string literal that parses as a {@link MetadataLevel}.
     */
    public static boolean isLevelLiteral(Expr e) {
        return e instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.STRING
                && MetadataLevel.tryParse((String) lit.value()) != null;
    }

    /**
     * The position of an accessor's name argument, or {@code -1} when none: a two-argument call names
     * the variable first, and a one-argument call of a variable-scoped accessor does too unless its
     * argument is a level literal.
     */
    public static int accessorNamePosition(MetadataAttribute attr, Expr.Call call) {
        int arity = call.args().size();
        // With two arguments the first is always the name, whatever the accessor's scope.
        if (arity == 2) return 0;
        // A single level literal, such as a string that MetadataLevel.tryParse accepts, selects a
        // level rather than naming a variable.
        if (arity == 1 && attr.scope() == MetadataAttribute.Scope.VARIABLE
                && !isLevelLiteral(call.args().get(0))) {
            return 0;
        }
        return -1;
    }

    /**
     * Whether an expression is a column-shaped reference: a column, wildcard column or dotted reference.
     */
    public static boolean isColumnShapedRef(Expr e) {
        return e instanceof Expr.Ref r && (r.kind() == OperandKind.COLUMN
                || r.kind() == OperandKind.WILDCARD_COLUMN || r.kind() == OperandKind.DOTTED_REF);
    }

    /**
     * The hint for a metadata accessor whose variable-name argument is a column-shaped reference,
     * spelling the call with quoted strings instead. The empty string for any other call, or when a
     * second argument is not a string literal.
     */
    public static String columnNameHint(MetadataAttribute attr, Expr.Call call) {
        int position = accessorNamePosition(attr, call);
        // No hint unless the name argument is a column-shaped reference; a quoted name or another
        // expression needs no rewrite.
        if (position < 0 || !(call.args().get(position) instanceof Expr.Ref ref)
                || !isColumnShapedRef(ref)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(64)
                .append(" \u2014 a variable name is a string: write ")
                .append(attr.functionName()).append("(\"").append(ref.name()).append('"');
        if (call.args().size() == 2) {
            // The second argument is copied into the suggestion verbatim, so only a string literal
            // can be spelled back; otherwise no hint is given.
            if (!(call.args().get(1) instanceof Expr.Lit lit) || lit.kind() != Expr.LitKind.STRING) {
                return "";
            }
            sb.append(", \"").append(lit.value()).append('"');
        }
        return sb.append(')').toString();
    }

    /**
     * The name a name argument spelled: a string literal quoted, a column-shaped reference quoted,
     * another reference as is, and {@code <name>} for anything else.
     */
    public static String spelledName(Expr nameArg) {
        if (nameArg instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.STRING) {
            return "\"" + lit.value() + "\"";
        }
        if (nameArg instanceof Expr.Ref ref) {
            // A column-shaped reference is quoted because it names a variable; other references
            // are shown unchanged.
            return isColumnShapedRef(ref) ? '"' + ref.name() + '"' : ref.name();
        }
        return "<name>";
    }

    /** Whether this call's named parameter is a name slot. */
    public static boolean isNameSlot(Expr.Call call, String keyword) {
        FunctionDescriptor d = FunctionRegistry.descriptor(call.name());
        if (d != null) {
            // Keyword lookup goes through the descriptor by name, so an unknown keyword is never a
            // name slot.
            Parameter p = d.parameter(keyword);
            return p != null && isNameSlot(p);
        }
        // the dataset= argument of a variable-scoped metadata accessor is a name slot
        MetadataAttribute attr = MetadataAttribute.fromFunction(call.name());
        // For an unregistered accessor only dataset= of a variable-scoped one is a name slot;
        // every other keyword is not.
        return attr != null && attr.scope() == MetadataAttribute.Scope.VARIABLE
                && DATASET_KEYWORD.equals(keyword);
    }

    /** The first positional argument, else the named {@code name} argument. */
    public static @Nullable Expr nameArgument(Expr.Call call) {
        // A positional argument, when any is present, wins over name=, even if both are given.
        return call.args().isEmpty() ? call.kwargs().get("name") : call.args().get(0);
    }

    /**
     * The parameter that positional argument {@code position} binds to — the parameter at that index,
     * or the trailing collector, which captures every argument beyond the fixed parameters.
     * {@code null} past any parameter that could take it.
     */
    public static @Nullable Parameter parameterAt(FunctionDescriptor d, int position) {
        List<Parameter> params = d.parameters();
        if (position < params.size()) {
            return params.get(position);
        }
        Parameter last = params.isEmpty() ? null : params.get(params.size() - 1);
        // Positions past the fixed parameters bind only to a trailing collector; with no
        // parameters at all the answer is null.
        return last != null && last.collector() ? last : null;
    }

    /** Resolves whether a call's argument is a name slot. */
    public interface Lookup {
        boolean isNameSlot(Expr.Call call, int position);
        boolean isNameSlot(Expr.Call call, String keyword);
    }

    /** A lookup backed by the function registry. */
    public static final Lookup REGISTRY = new Lookup() {
        @Override
        public boolean isNameSlot(Expr.Call call, int position) {
            return NameSlots.isNameSlot(call, position);
        }

        @Override
        public boolean isNameSlot(Expr.Call call, String keyword) {
            return NameSlots.isNameSlot(call, keyword);
        }
    };

    private static final String DATASET_KEYWORD = "dataset";
}
