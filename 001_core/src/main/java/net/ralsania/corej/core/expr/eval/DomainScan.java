package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.corej.core.exec.JoinedRowFold;
import net.ralsania.corej.core.expr.ast.Expr;

/**
 * Infers where an expression is evaluated: per row when it reads a row's cells, per variable when it reads the
 * variable cursor, once for the dataset otherwise. A {@code $}-binding is judged by its domain.
 */
public final class DomainScan {

    private DomainScan() {
    }

    public static Domain infer(Expr aExpr, BindingDomains aBindings) {
        return switch (aExpr) {
            case Expr.Ref r -> switch (r.kind()) {
                case COLUMN, WILDCARD_COLUMN, DOTTED_REF, MATCHED_FLAG -> Domain.ROW;
                case BUILTIN -> Domain.BROADCAST;
                // An undeclared binding is refused by the type check; until then it is judged as per row.
                case OPERATION_REF -> Objects.requireNonNullElse(aBindings.of(r.name()), Domain.ROW);
            };
            case Expr.Call c -> call(c, aBindings);
            default -> all(operands(aExpr), aBindings);
        };
    }

    private static Domain call(Expr.Call aCall, BindingDomains aBindings) {
        boolean nullary = aCall.args().isEmpty() && aCall.kwargs().isEmpty();
        if (nullary && "value".equals(aCall.name())) {
            return new Domain(true, true); // the cursor variable's cell of each row
        }
        if (nullary && "varname".equals(aCall.name())) {
            // varname() names the variable only and reads no row.
            return new Domain(false, true);
        }
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        // A registered descriptor of the same name takes precedence, so only an unregistered
        // accessor is judged by the branch below.
        MetadataAttribute accessor = MetadataAttribute.fromFunction(aCall.name());
        if (d == null && accessor != null) {
            // A variable accessor with no name reads the cursor's variable; its other operands are names and levels.
            return new Domain(false, accessor.scope() == MetadataAttribute.Scope.VARIABLE
                    && NameSlots.accessorNamePosition(accessor, aCall) < 0);
        }
        // A quantifier, an unknown call and a plain function read their operands' domains; names are not read, but
        // the columns a group or sort reader names are read on every row.
        Domain operands = Domain.BROADCAST;
        for (int i = 0; i < aCall.args().size(); i++) {
            // A name slot adds nothing to the domain unless it is also a strict column slot, whose
            // column is read on every row.
            if (!NameSlots.isNameSlot(aCall, i) || StrictColumnSlots.isStrictColumnSlot(aCall, i)) {
                operands = operands.join(infer(aCall.args().get(i), aBindings));
            }
        }
        for (Map.Entry<String, Expr> kw : aCall.kwargs().entrySet()) {
            if (!NameSlots.isNameSlot(aCall, kw.getKey()) || StrictColumnSlots.isStrictColumnSlot(aCall, kw.getKey())) {
                operands = operands.join(infer(kw.getValue(), aBindings));
            }
        }
        // A quantifier or an unknown call takes exactly its operands' domain; only a registered
        // function may widen it below.
        if (d == null || JoinedRowFold.isQuantifier(aCall.name())) {
            return operands;
        }
        // An aggregate answers once per dataset whatever rows it reads, grouped (group=) once per row's group; a
        // per-row reader answers per row.
        boolean row = d.perRow() || (d.aggregate() ? aCall.kwargs().containsKey("group") : operands.rowCursor());
        // For example, an aggregate over row cells without group= needs no row cursor, and with
        // group= it does. The variable cursor comes from the operands or from a per-variable-map
        // descriptor.
        return new Domain(row, operands.varCursor() || d.perVariableMap());
    }

    private static Domain all(List<Expr> aParts, BindingDomains aBindings) {
        Domain out = Domain.BROADCAST;
        for (Expr part : aParts) {
            out = out.join(infer(part, aBindings));
        }
        return out;
    }

    /** The operands of an expression: its parts or sides, a call's arguments (positional, then keyword), list members. */
    public static List<Expr> operands(Expr aExpr) {
        return switch (aExpr) {
            // A reference has no operands, and neither does a literal that is not a list.
            case Expr.Ref r -> List.of();
            case Expr.Lit l -> l.kind() == Expr.LitKind.LIST ? members(l) : List.of();
            case Expr.Not n -> List.of(n.inner());
            case Expr.And a -> a.parts();
            case Expr.Or o -> o.parts();
            case Expr.Binary b -> List.of(b.left(), b.right());
            case Expr.Call c -> {
                List<Expr> out = new ArrayList<>(c.args());
                out.addAll(c.kwargs().values());
                yield out;
            }
        };
    }

    /** The members of a list literal, each an {@link Expr}. */
    @SuppressWarnings("unchecked")
    static List<Expr> members(Expr.Lit aList) {
        // The cast is unchecked, and requireNonNull fails on a list literal with no value.
        return (List<Expr>) Objects.requireNonNull(aList.value());
    }
}
