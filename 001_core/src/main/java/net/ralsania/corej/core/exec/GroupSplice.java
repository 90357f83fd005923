package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.eval.ArgumentBinder;
import net.ralsania.corej.core.expr.eval.ConstVector;
import net.ralsania.corej.core.expr.eval.ExprCompiler;
import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.Vector;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * The member lists of the group-reading functions ({@code group=}, {@code keys=}, {@code within=}, {@code by=}, a
 * key set): each member is a column written bare, or an expression spliced in when the rule runs: a binding or
 * call holding a dataset-level list of column names, or, where the slot admits it, a value read per row.
 */
public final class GroupSplice {

    /** One member of a list. */
    public sealed interface Member permits Name, Spliced {
    }

    /** A column written bare. */
    public record Name(String name) implements Member {
    }

    /** An expression whose value gives the member: column names, or one key value per row. */
    public record Spliced(Expr expr) implements Member {
    }

    /** One member-list parameter of a call and the members written in it. */
    public record Slot(String parameter, Collection<Expr> operands) {
    }

    /** A member that cannot key a group, told to the user. */
    public static final class GroupSpliceException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public GroupSpliceException(String aMessage) {
            super(aMessage);
        }
    }

    /** The columns of a key: the table holding them (value members appended as columns) and their names. */
    record KeyTable(IDataTable table, List<String> names, Set<String> values) {
    }

    /** The member-list parameters of the readers that key on a per-row value as well as on columns. */
    private static final Set<String> VALUE_SLOTS = Set.of("group", "keys", "key", "within");

    /** The member-list parameters of every group-reading function, besides is_unique_set's key set. */
    private static final Set<String> SLOTS = Set.of("group", "keys", "key", "within", "by");

    /** The readers whose members may be values; the aggregates and sort keys splice column names only. */
    private static final Set<String> VALUE_READERS = Set.of("is_unique_set", "is_not_unique_member_set",
            "has_multiple_values_for", "present_on_multiple_rows_within", "is_inconsistent_across_dataset",
            "is_unique_relationship", "has_same_values", "has_mixed_emptiness_within_group");

    /** The functions besides the group operators that read member lists. */
    private static final Set<String> SPLICING = Set.of("read_value", "referenced_record_count",
            "referenced_key_is_unique", "group_first", "group_last");

    /**
     * The function whose extra key-set parameter counts as a member list alongside SLOTS.
     */
    private static final Map<String, String> KEY_SETS = Map.of("is_unique_set", "name");

    private GroupSplice() {
    }

    /** The member an expression splices, null for a column written bare or a literal, or a sort descriptor of one. */
    public static @Nullable Member spliced(Expr aMember) {
        Expr column = SortKeys.column(aMember);
        // Only a plain column reference is bare. An operation reference is spliced like a call.
        boolean bare = column instanceof Expr.Ref r && r.kind() != OperandKind.OPERATION_REF;
        // Literals are never spliced. readMembers refuses them when they reach it.
        return bare || column instanceof Expr.Lit ? null : new Spliced(aMember);
    }

    /** Whether the parameter of the function takes a value read per row as a key member. */
    public static boolean admitsValueMember(String aFunction, String aParameter) {
        // "by" is not in VALUE_SLOTS, so a by= member never takes a per-row value.
        return VALUE_READERS.contains(aFunction)
                && (VALUE_SLOTS.contains(aParameter) || aParameter.equals(KEY_SETS.get(aFunction)));
    }

    /** The member-list parameters the call fills; none for a call that does not bind. */
    public static Iterable<Slot> spliceSlots(Expr.Call aCall) {
        FunctionDescriptor d = FunctionRegistry.descriptor(aCall.name());
        // A name that is unregistered, or that neither groups nor splices, yields no slots and is
        // never bound.
        if (d == null || !(GroupReadTable.GROUP_OPERATORS.contains(aCall.name())
                || SPLICING.contains(aCall.name()))) {
            return List.of();
        }
        List<@Nullable Expr> bound;
        try {
            bound = ArgumentBinder.bind(d, aCall);
        } catch (RuntimeException e) {
            // A call that does not bind is refused by the binder itself, with its own message.
            return List.of();
        }
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < d.parameters().size(); i++) {
            String p = d.parameters().get(i).name();
            Expr operand = bound.get(i);
            // A null operand is a parameter left out, so it yields no slot.
            if (operand != null && (SLOTS.contains(p) || p.equals(KEY_SETS.get(aCall.name())))) {
                out.add(new Slot(p, members(operand)));
            }
        }
        return out;
    }

    /** The members a list operand holds: its items, or the operand itself. */
    @SuppressWarnings("unchecked")
    static List<Expr> members(Expr aOperand) {
        // Only a LIST literal is unpacked. Any other operand, including a binding that holds a
        // list, is a single member.
        return aOperand instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.LIST ? (List<Expr>) lit.value()
                : List.of(aOperand);
    }

    /**
     * The column names of the members, {@code --} resolved; a spliced member must hold a dataset-level list of names.
     *
     * @param aRole what the members are, for messages ({@code group= member})
     * @param aForeign whether the names are read on another dataset than the one validated
     * @param aHint how to write a member instead
     */
    public static List<String> splice(String aFunction, String aRole, List<Member> aMembers, EvaluationContext aCtx,
            boolean aForeign, String aHint) {
        List<String> out = new ArrayList<>();
        for (Member member : aMembers) {
            switch (member) {
                case Name n -> out.add(GroupedAggregate.resolvePrefix(n.name(), aCtx));
                case Spliced s -> {
                    // namesOrValues returns either a List or a Vector. A Vector is a per-row
                    // value, which this caller cannot use as column names.
                    if (!(namesOrValues(s.expr(), aCtx) instanceof List<?> names)) {
                        throw new GroupSpliceException(aFunction + " " + aRole + " " + ExpressionPrinter.print(s.expr())
                                + " reads a value per row" + (aForeign ? " of the validated dataset" : "")
                                + ", not a dataset-level list of column names — " + aHint);
                    }
                    // Items are turned into strings and prefix-resolved without being checked as
                    // columns here.
                    names.forEach(n -> out.add(GroupedAggregate.resolvePrefix(String.valueOf(n), aCtx)));
                }
            }
        }
        return out;
    }

    /**
     * The key columns of the members over the context's table: joined and SUPP columns appended as the names need,
     * and each member read per row appended as a value column, a duration keyed by its length (its hull).
     */
    static KeyTable keyed(String aFunction, String aRole, List<Member> aMembers, EvaluationContext aCtx) {
        List<String> names = new ArrayList<>();
        List<Vector> values = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        for (Member member : aMembers) {
            // Name members are never evaluated. They fall through to splice with a null read.
            Object read = member instanceof Spliced s ? namesOrValues(s.expr(), aCtx) : null;
            if (read instanceof Vector v) {
                // A "" placeholder holds the value member's place so that names keeps member
                // order. For example, [A, $v, B] gives ["A", "", "B"] with slots [1].
                slots.add(names.size());
                names.add("");
                values.add(v);
            } else {
                names.addAll(splice(aFunction, aRole, List.of(member), aCtx, false, ""));
            }
        }
        IDataTable table = GroupReadTable.of(aCtx, names);
        // With no value members the names are already final and no column is a value column.
        if (values.isEmpty()) {
            return new KeyTable(table, names, Set.of());
        }
        List<String> valueNames = new ArrayList<>();
        // Value column names are taken from the built table and written back into the placeholder
        // slots. In the example above, names[1] becomes valueColumnName(table, 0).
        for (int i = 0; i < slots.size(); i++) {
            valueNames.add(GroupReadTable.valueColumnName(table, i));
            names.set(slots.get(i), valueNames.get(i));
        }
        return new KeyTable(GroupReadTable.withValues(table, valueNames, values,
                Collections.nCopies(values.size(), true)), names, Set.copyOf(valueNames));
    }

    /** A spliced member's names, or its per-row vector. */
    private static Object namesOrValues(Expr aExpr, EvaluationContext aCtx) {
        // A binding whose body is a column reference, or a list literal of only column references,
        // gives its names without being evaluated.
        if (aExpr instanceof Expr.Ref ref && aCtx.getVariables().get(ref.name()) instanceof BindingValue held) {
            Expr body = held.binding().expression();
            // allMatch holds on an empty list, so a binding to [] splices no columns.
            if (members(body).stream().allMatch(m -> m instanceof Expr.Ref r && r.kind() != OperandKind.OPERATION_REF)
                    && (body instanceof Expr.Ref || body instanceof Expr.Lit)) {
                return members(body).stream().map(m -> ((Expr.Ref) m).name()).toList();
            }
        }
        Vector v = ExprCompiler.evaluateValueExpression(aExpr, aCtx);
        // Only a constant string or list is read as names. A constant of any other type is
        // returned as a vector, that is, as a per-row value.
        if (v instanceof ConstVector c && (c.value() instanceof String || c.value() instanceof List)) {
            return c.value() instanceof List<?> items ? items : List.of(c.value());
        }
        // A null result fails both instanceof tests above and is refused here.
        if (v == null) {
            throw new GroupSpliceException("the member " + ExpressionPrinter.print(aExpr) + " has no value");
        }
        return v;
    }
}
