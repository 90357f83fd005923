package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.corej.core.exec.GroupSplice;
import net.ralsania.corej.core.exec.SortKeys;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.typed.ElementTable;
import net.ralsania.corej.core.expr.typed.ExprType;
import net.ralsania.corej.core.model.CompiledBinding;
import net.ralsania.corej.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * The planner's admission test for list functions and per-call parameters. A list function's
 * operands are dataset-level (read once per call) or per-row (a value per record); the planner
 * refuses the shapes that would read wrong: a per-row or per-variable operand handed to a
 * list-level set function, a per-row operand in a set operator's once-per-run slot, a per-row
 * or per-variable value in a per-call parameter, and a cursor-needing reference inside a
 * dataset filter or target, which are read over the target dataset's rows.
 */
public final class ListOperandLevel {

    /** The list functions whose operands are one set per call: every operand must be dataset-level. */
    public static final Set<String> LIST_SET_FUNCTIONS = Set.of("minus", "union");

    /** The set functions judged like {@link #LIST_SET_FUNCTIONS} but named as an intersection. */
    public static final Set<String> BROADCAST_SET_FUNCTIONS = Set.of("shares_elements_with");

    private static final String REQUIRED_PARAMETER = "required";

    /** Per set operator, the slots whose operand is refused when it reads a row cursor. */
    public static final Map<String, Set<String>> SET_OPERATOR_LEVEL_SLOTS = Map.of(
            "contains_all", Set.of("source"),
            "is_ordered_subset_of", Set.of("name", "value"));

    /** Per set operator, the slots read once per run. */
    public static final Map<String, Set<String>> SET_OPERATOR_FIXED_SLOTS = Map.of(
            "contains_all", Set.of("source", "required"),
            "is_ordered_subset_of", Set.of("name", "value"));

    /** Dataset-resolved functions whose target operand is read over the target dataset's rows. */
    public static final Set<String> TARGET_FUNCTIONS = Set.of(
            "max", "max_date", "min_date", "distinct", "sequence");

    /**
     * Per-call parameters, keyed by function: each is read once per call, so a per-row or
     * per-variable operand handed to one is refused.
     */
    public static final Map<String, Set<String>> PER_CALL_PARAMETERS = Map.ofEntries(
            Map.entry("referenced_dataset_variables", Set.of("qualifiers")),
            Map.entry("extract_metadata", Set.of("name")),
            Map.entry("variable_count", Set.of("name")),
            Map.entry("get_dataset_filtered_variables", Set.of("key_value")),
            Map.entry("get_model_filtered_variables", Set.of("key_value")),
            Map.entry("codelist_terms", Set.of("codelists")),
            Map.entry("valid_codelist_dates", Set.of("ct_package_types")),
            Map.entry("dictionary_has_decode", Set.of("case_sensitive")),
            Map.entry("valid_external_dictionary_value", Set.of("case_sensitive")),
            Map.entry("valid_external_dictionary_code", Set.of("case_sensitive")),
            Map.entry("valid_external_dictionary_code_term_pair", Set.of("case_sensitive")),
            Map.entry("valid_external_dictionary_hierarchy", Set.of("case_sensitive")),
            Map.entry("is_valid_duration", Set.of("negative")),
            Map.entry("contains", Set.of("case_sensitive")),
            Map.entry("starts_with", Set.of("case_sensitive")),
            Map.entry("ends_with", Set.of("case_sensitive")),
            Map.entry("contains_any", Set.of("case_sensitive")),
            Map.entry("contains_all", Set.of("case_sensitive")));

    /**
     * Dataset-resolved functions whose {@code filter} operand is read over the queried dataset's
     * rows: a cursor-needing {@code $}-reference inside it is refused.
     */
    public static final Set<String> FILTER_FUNCTIONS = Set.of(
            "max", "max_date", "min_date", "record_count", "distinct", "sequence",
            "read_value", "referenced_record_count");

    private ListOperandLevel() {}

    /** True when the operand must resolve, at run, against a current-row cursor. */
    public static boolean needsCursor(Expr operand, Rule rule) {
        if (operand instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF) {
            CompiledBinding b = rule.compiledBinding(r.name());
            // A binding with a recorded domain judges by it; anything else falls back to domain inference.
            if (b != null && b.domain() != null) {
                return b.needsCursor();
            }
        }
        return !DomainScan.infer(operand, BindingDomains.forRule(rule)).isBroadcast();
    }

    /** The refusal message naming the list function, the per-row operand and the set operation. */
    public static String refusal(String function, String where, Expr operand) {
        return "the list function " + function + "(…) in " + where
                + " cannot read the per-row or per-variable operand `"
                + ExpressionPrinter.print(operand) + "` — " + setOperation(function)
                + " reads only dataset-level lists" + BareWordAdvice.listAdvice(operand, false);
    }

    /** The refusal message for a per-row operand in a set operator's once-per-run slot. */
    public static String setOperatorRefusal(String function, String slot, String where, Expr operand) {
        return function + "(…) in " + where + " cannot read the per-row " + slot
                + " operand `" + ExpressionPrinter.print(operand) + "` — a set operator reads its "
                + slot + " once per run (a dataset-level or per-variable list), bound or inline;"
                + " a per-row list is judged per record only as the required operand of"
                + " contains_all" + BareWordAdvice.listAdvice(operand, false);
    }

    /** True when the parameter is a set operator's once-per-run slot ({@link #SET_OPERATOR_FIXED_SLOTS}). */
    public static boolean isSetOperatorFixedSlot(String function, String parameter) {
        Set<String> slots = SET_OPERATOR_FIXED_SLOTS.get(function);
        return slots != null && slots.contains(parameter);
    }

    /** The refusal message naming the per-call parameter and the offending operand. */
    public static String parameterRefusal(String function, String parameter, String where, Expr operand) {
        return "argument '" + parameter + "' of '" + function + "' in " + where
                + " is read once per call and cannot take the per-row or per-variable value `"
                + ExpressionPrinter.print(operand) + "` — bound or inline, it takes a dataset-level value";
    }

    /** The refusal message naming the dataset filter and the cursor-needing operand inside it. */
    public static String filterRefusal(String function, String where, Expr operand) {
        return "argument 'filter' of '" + function + "' in " + where
                + " reads the per-row or per-variable value `" + ExpressionPrinter.print(operand)
                + "` — a filter runs over the target dataset's rows, so a $-reference inside it"
                + " must hold one dataset-level value";
    }

    /** True when the operand reads a row cursor, judged on a bound domain where one is recorded. */
    public static boolean readsRowCursor(Expr operand, Rule rule) {
        if (operand instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF) {
            CompiledBinding b = rule.compiledBinding(r.name());
            if (b != null && b.domain() != null) {
                return b.domain().rowCursor();
            }
        }
        return DomainScan.infer(operand, BindingDomains.forRule(rule)).rowCursor();
    }

    /** The refusal message for the {@code regex} argument next to a value member. */
    public static String valueMemberRegexRefusal(String function, @Nullable String where,
                                                 Expr member) {
        return "argument 'regex' of '" + function + "'" + (where == null ? "" : " in " + where)
                + " applies to column members only and cannot normalise the value member `"
                + ExpressionPrinter.print(member) + "` — write the normalisation as the member"
                + " (substring(…), prefix(…))";
    }

    /** The refusal message for a list-valued member spliced as a value key component. */
    public static String valueMemberListRefusal(String function, String parameter,
                                                @Nullable String where, Expr member) {
        return "argument '" + parameter + "' of '" + function + "'" + (where == null ? "" : " in " + where)
                + " reads the per-row member `" + ExpressionPrinter.print(member)
                + "` as a value key component, but a list is not a key component — key on one"
                + " value per row";
    }

    /** The refusal message naming the splice slot and the per-row operand it cannot splice. */
    public static String spliceRefusal(String function, String parameter,
                                       @Nullable String where, Expr operand) {
        return "argument '" + parameter + "' of '" + function + "'" + (where == null ? "" : " in " + where)
                + " cannot splice the per-row member `" + ExpressionPrinter.print(operand)
                + "` — only a dataset-level list of column names (a binding or the expression"
                + " it holds) can be spliced: at evaluation a per-row value hands over its"
                + " vector, which the splice refuses";
    }

    /**
     * The refusals for the call's splice members: a sort descriptor outside a sort-key slot, a
     * per-row member in a slot that admits no value member, a list-valued or regex-normalised
     * value member, and a binding whose domain prefix the slot refuses.
     */
    static List<String> spliceRefusals(Expr.Call c, Rule rule, String where) {
        // Starts as the shared immutable empty list and is only replaced by a mutable one when the
        // first refusal appears, so a call with no splice members or no refusals allocates
        // nothing.
        List<String> out = List.of();
        for (var slot : GroupSplice.spliceSlots(c)) {
            for (Expr member : slot.operands()) {
                String refusal = null;
                // The branches are tried in order and only the first match sets the refusal: a
                // sort descriptor is judged before any row-cursor check, so a per-row descriptor
                // outside a sort-key slot gets the descriptor message, not the splice message.
                if (SortKeys.isDescriptor(member) && !SortKeys.isSortKeyParameter(slot.parameter())) {
                    refusal = SortKeys.descriptorOutsideSortKey(c.name(), slot.parameter(), where, member);
                } else if (GroupSplice.spliced(member) != null && readsRowCursor(member, rule)) {
                    // Only value-admitting slots take a per-row member; there it must be one scalar per row.
                    boolean admitsValue = GroupSplice.admitsValueMember(c.name(), slot.parameter());
                    if (!admitsValue) {
                        refusal = spliceRefusal(c.name(), slot.parameter(), where, member);
                    } else if (staticallyList(member, rule, 0)) {
                        refusal = valueMemberListRefusal(c.name(), slot.parameter(), where, member);
                    } else if (c.kwargs().containsKey("regex")) {
                        refusal = valueMemberRegexRefusal(c.name(), where, member);
                    }
                } else if (member instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF) {
                    CompiledBinding bound = rule.compiledBinding(r.name());
                    // A binding name with no compiled binding is passed on as a null expression
                    // rather than skipped.
                    refusal = NameListBinding.domainPrefixRefusal(c, r.name(),
                            bound == null ? null : bound.expression(), where);
                }
                if (refusal != null) {
                    if (out.isEmpty()) out = new ArrayList<>();
                    out.add(refusal);
                }
            }
        }
        return out;
    }

    /**
     * True when the operand is a list by static shape alone: a list literal, a call whose
     * registered result type is a list, a colref or elementwise call over such an operand, or a
     * chain of binding refs ending at one.
     */
    private static boolean staticallyList(Expr e, Rule rule, int bindingHops) {
        // A ref cycle revisits bindings without bound; the binding count bounds any acyclic chain.
        int limit = rule.getCompiledBindings() == null
                ? 0
                : rule.getCompiledBindings().size();
        // Past the limit the answer is false, so a cyclic chain of refs is taken as not statically
        // a list rather than looping forever.
        if (bindingHops > limit) return false;
        return switch (e) {
            case Expr.Lit lit -> lit.kind() == Expr.LitKind.LIST;
            // Only operation refs follow a binding; any other ref kind falls to the default and is
            // not a list by static shape.
            case Expr.Ref r when r.kind() == OperandKind.OPERATION_REF -> {
                CompiledBinding b = rule.compiledBinding(r.name());
                // A ref naming no compiled binding is not a list.
                yield b != null && staticallyList(b.expression(), rule, bindingHops + 1);
            }
            case Expr.Call c -> {
                FunctionDescriptor d = FunctionRegistry.descriptor(c.name());
                // Colref and elementwise calls take their first operand's shape; other calls their result type.
                yield ("colref".equals(c.name()) || (d != null && d.elementwise())) && !c.args().isEmpty()
                        ? staticallyList(c.args().get(0), rule, bindingHops)
                        : d != null && ElementTable.resultType(c.name()) instanceof ExprType.ListOf;
            }
            default -> false;
        };
    }

    /** The refusals for a call's own operands, with their reason text (empty when clean). */
    public static List<String> refusals(Expr.Call c, Rule rule, String where) {
        List<String> out = new ArrayList<>();
        // These two sets are checked first, so a name in them is judged only here and returns
        // before the set-operator, filter or per-call tables are consulted.
        if (LIST_SET_FUNCTIONS.contains(c.name()) || BROADCAST_SET_FUNCTIONS.contains(c.name())) {
            // Positional and keyword operands are judged alike here, since every operand of a set
            // function must be dataset-level regardless of its slot.
            List<Expr> operands = new ArrayList<>(c.args());
            operands.addAll(c.kwargs().values());
            for (Expr operand : operands) {
                if (needsCursor(operand, rule)) out.add(refusal(c.name(), where, operand));
            }
            return out;
        }
        Set<String> levelSlots = SET_OPERATOR_LEVEL_SLOTS.get(c.name());
        if (levelSlots != null) {
            // A set operator judges each operand by its slot, its required list and its per-call flags.
            FunctionDescriptor descriptor = FunctionRegistry.descriptor(c.name());
            List<Parameter> params = descriptor == null ? List.of() : descriptor.parameters();
            Set<String> flags = PER_CALL_PARAMETERS.getOrDefault(c.name(), Set.of());
            // Positional operands are named by the registered parameter at the same index;
            // arguments beyond the descriptor's parameter count, or all of them when no descriptor
            // is registered, are not judged here.
            for (int i = 0; i < c.args().size() && i < params.size(); i++) {
                // The three judges run independently, so one operand can collect more than one
                // refusal, for example a per-row value in a slot that is both once-per-run and a
                // per-call flag.
                judgeSetOperand(params.get(i).name(), c.args().get(i), levelSlots, c.name(), rule, where, out);
                judgeRequiredOperand(params.get(i).name(), c.args().get(i), c.name(), rule, where, out);
                judge(params.get(i).name(), c.args().get(i), flags, c.name(), rule, where, out);
            }
            for (Map.Entry<String, Expr> kw : c.kwargs().entrySet()) {
                judgeSetOperand(kw.getKey(), kw.getValue(), levelSlots, c.name(), rule, where, out);
                judgeRequiredOperand(kw.getKey(), kw.getValue(), c.name(), rule, where, out);
                judge(kw.getKey(), kw.getValue(), flags, c.name(), rule, where, out);
            }
            return out;
        }
        if (FILTER_FUNCTIONS.contains(c.name())) {
            if (TARGET_FUNCTIONS.contains(c.name())) {
                // The target is the first positional argument, or the keyword "name" only when
                // there are no positional arguments; a missing target is skipped without refusal.
                Expr target = c.args().isEmpty() ? c.kwargs().get("name") : c.args().get(0);
                if (target != null) targetReferences(target, c.name(), rule, where, out);
            }
            Expr filter = c.kwargs().get("filter");
            if (filter != null) filterReferences(filter, c.name(), rule, where, out);
            // A filter function returns here, so its other operands are not checked against
            // PER_CALL_PARAMETERS even if the name appeared there.
            return out;
        }
        Set<String> perCall = PER_CALL_PARAMETERS.get(c.name());
        // A function in none of the tables has no own-operand refusals; nested calls are still
        // walked by firstRefusal.
        if (perCall == null) return out;
        FunctionDescriptor descriptor = FunctionRegistry.descriptor(c.name());
        List<Parameter> params = descriptor == null ? List.of() : descriptor.parameters();
        for (int i = 0; i < c.args().size() && i < params.size(); i++) {
            judge(params.get(i).name(), c.args().get(i), perCall, c.name(), rule, where, out);
        }
        for (Map.Entry<String, Expr> kw : c.kwargs().entrySet()) {
            judge(kw.getKey(), kw.getValue(), perCall, c.name(), rule, where, out);
        }
        return out;
    }

    /** Adds a refusal when a per-call parameter's operand needs a row cursor. */
    private static void judge(String parameter, Expr operand, Set<String> perCall, String function,
                              Rule rule, String where, List<String> out) {
        // The parameter test comes first so needsCursor, which may run a domain scan, is only
        // called for per-call parameters.
        if (perCall.contains(parameter) && needsCursor(operand, rule)) {
            out.add(parameterRefusal(function, parameter, where, operand));
        }
    }

    /**
     * Refuses an operand in a set operator's once-per-run slot that reads a row cursor.
     */
    private static void judgeSetOperand(String parameter, Expr operand, Set<String> slots, String function,
                                        Rule rule, String where, List<String> out) {
        // Column-shaped refs and list accessors are exempt; any other row-cursor read in the slot is refused.
        if (slots.contains(parameter) && !NameSlots.isColumnShapedRef(operand)
                && !ExprCompiler.isListAccessor(operand) && readsRowCursor(operand, rule)) {
            out.add(setOperatorRefusal(function, parameter, where, operand));
        }
    }

    /** Refuses a bound {@code required} operand that resolves to a single column, whose cells are no list. */
    private static void judgeRequiredOperand(String parameter, Expr operand, String function,
                                             Rule rule, String where, List<String> out) {
        // The fixed-slot check keeps this to set operators that list required as a once-per-run
        // slot; for is_ordered_subset_of it is never true.
        if (REQUIRED_PARAMETER.equals(parameter) && operand instanceof Expr.Ref r
                && r.kind() == OperandKind.OPERATION_REF
                && SET_OPERATOR_FIXED_SLOTS.getOrDefault(function, Set.of()).contains(parameter)) {
            Expr.Ref column = boundColumn(r, rule);
            if (column != null) out.add(requiredColumnRefusal(function, where, r, column));
        }
    }

    /** The column-shaped ref a chain of bindings descends to, or null when it ends elsewhere. */
    private static Expr.@Nullable Ref boundColumn(Expr.Ref ref, Rule rule) {
        Expr e = ref;
        int limit = rule.getCompiledBindings() == null ? 0 : rule.getCompiledBindings().size();
        int hops = 0;
        // The hop limit is the binding count, so a cyclic chain stops after at most count plus one
        // hops and the last expression reached is judged as it stands.
        while (hops <= limit && e instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF) {
            CompiledBinding b = rule.compiledBinding(r.name());
            // A ref with no compiled binding ends the chain with no column, so no refusal is
            // raised for it.
            if (b == null) return null;
            e = b.expression();
            hops++;
        }
        // The cast holds because isColumnShapedRef is taken to accept only Expr.Ref operands; a
        // chain ending at a call or literal yields null.
        return NameSlots.isColumnShapedRef(e) ? (Expr.Ref) e : null;
    }

    /** The refusal message for a {@code required} operand bound to a single column. */
    public static String requiredColumnRefusal(String function, String where, Expr.Ref ref,
                                               Expr.Ref column) {
        return function + "(…) in " + where + " cannot read `" + ref.name()
                + "` as its required list: it holds the column " + column.name()
                + ", whose cells are no list (judged per record, it would never fire) — "
                + requiredColumnAdvice(column.name());
    }

    /** The advice for turning a column into a list operand. */
    public static String requiredColumnAdvice(String column) {
        return "write distinct(" + column + ") for the column's values, split_by(" + column
                + ", …) for each record's tokens, or a list literal of the values";
    }

    /** Adds a refusal for every cursor-needing binding ref inside a filter read over the target dataset's rows. */
    private static void filterReferences(Expr e, String function, Rule rule, String where, List<String> out) {
        switch (e) {
            case Expr.Ref r -> {
                // Only operation refs are judged; column refs and other ref kinds inside a filter
                // are read per row of the target dataset and are never refused here.
                if (r.kind() == OperandKind.OPERATION_REF && needsCursor(r, rule)) {
                    out.add(filterRefusal(function, where, r));
                }
            }
            case Expr.Call c -> {
                // A nested dataset-resolved call's own filter is judged at that call, not here.
                boolean nestedFilter = FILTER_FUNCTIONS.contains(c.name());
                c.args().forEach(a -> filterReferences(a, function, rule, where, out));
                c.kwargs().forEach((name, a) -> {
                    if (!nestedFilter || !"filter".equals(name)) {
                        filterReferences(a, function, rule, where, out);
                    }
                });
            }
            case Expr.Binary n -> {
                filterReferences(n.left(), function, rule, where, out);
                filterReferences(n.right(), function, rule, where, out);
            }
            case Expr.And n -> n.parts().forEach(p -> filterReferences(p, function, rule, where, out));
            case Expr.Or n -> n.parts().forEach(p -> filterReferences(p, function, rule, where, out));
            case Expr.Not n -> filterReferences(n.inner(), function, rule, where, out);
            // Literals other than lists hold no refs and add nothing.
            case Expr.Lit l -> {
                if (l.kind() == Expr.LitKind.LIST && l.value() instanceof List<?> items) {
                    // List literal items are judged as operands of their own.
                    for (Object item : items) {
                        if (item instanceof Expr x) filterReferences(x, function, rule, where, out);
                    }
                }
            }
        }
    }

    /**
     * Judges the target operand of a per-dataset function: a binding holding a string literal is
     * refused as a quoted name, and any other cursor-needing reference like a filter's.
     */
    private static void targetReferences(Expr target, String function, Rule rule,
                                         String where, List<String> out) {
        if (target instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF) {
            CompiledBinding b = rule.compiledBinding(r.name());
            // Only a binding directly holding a string literal is caught; a chain of bindings
            // ending at a string falls through to the filter walk.
            if (b != null && b.expression() instanceof Expr.Lit l
                    && l.kind() == Expr.LitKind.STRING) {
                out.add("argument 'name' of '" + function + "' in " + where
                        + " takes a column reference, not the literal " + l.value()
                        + " (the binding " + r.name() + ") — a quoted name is a string, never"
                        + " a column");
                // Returns so the quoted-name refusal is the only one reported for this target.
                return;
            }
        }
        // Collected separately so the filter wording can be rewritten before the messages join
        // out.
        List<String> refusals = new ArrayList<>();
        // The target is read over the target dataset's rows, as a filter is; the messages are reworded.
        filterReferences(target, function, rule, where, refusals);
        for (String refusal : refusals) {
            // The replaced text must match filterRefusal word for word; if that message changes,
            // the rewrite silently stops and target refusals keep the filter wording.
            out.add(refusal
                    .replace("argument 'filter' of '" + function + "'",
                            "argument 'name' of '" + function + "'")
                    .replace("a filter runs over the target dataset's rows, so a $-reference inside it"
                            + " must hold one dataset-level value",
                            "the target is read over the target dataset's rows, so a $-reference"
                            + " inside it must hold one dataset-level value"));
        }
    }

    /** The set operation a list function performs, as named in refusal messages. */
    public static String setOperation(String function) {
        // Any function that is neither union nor in BROADCAST_SET_FUNCTIONS is named a set
        // difference, which covers minus.
        if ("union".equals(function)) return "a set union";
        return BROADCAST_SET_FUNCTIONS.contains(function)
                ? "a set intersection" : "a set difference";
    }

    /** The first refusal anywhere in the tree, or null when the tree is clean. */
    public static @Nullable String firstRefusal(Expr expr, Rule rule, String where) {
        // A null tree throws at once rather than being taken as clean.
        return switch (Objects.requireNonNull(expr)) {
            case Expr.And a -> firstRefusal(a.parts(), rule, where);
            case Expr.Or o -> firstRefusal(o.parts(), rule, where);
            case Expr.Not n -> firstRefusal(n.inner(), rule, where);
            case Expr.Binary b -> firstRefusal(List.of(b.left(), b.right()), rule, where);
            case Expr.Call c -> {
                // Own and splice refusals are gathered before descending, so a call's own refusal
                // is reported ahead of any in its operands.
                List<String> own = new ArrayList<>(refusals(c, rule, where));
                own.addAll(spliceRefusals(c, rule, where));
                if (!own.isEmpty()) yield own.get(0);
                List<Expr> operands = new ArrayList<>(c.args());
                operands.addAll(c.kwargs().values());
                // Operands are searched positional first, then keyword in map order, and the first
                // refusal found wins.
                yield firstRefusal(operands, rule, where);
            }
            case Expr.Lit l -> {
                // List literal items are judged as operands of their own.
                if (l.kind() == Expr.LitKind.LIST && l.value() instanceof List<?> items) {
                    for (Object item : items) {
                        if (item instanceof Expr x) {
                            String refusal = firstRefusal(x, rule, where);
                            if (refusal != null) yield refusal;
                        }
                    }
                }
                yield null;
            }
            // A bare ref carries no call, so it is refused only by the call that holds it.
            case Expr.Ref r -> null;
        };
    }

    /**
     * Parts are searched left to right and the search stops at the first refusal, so later parts
     * are not judged.
     */
    private static @Nullable String firstRefusal(List<Expr> parts, Rule rule, String where) {
        for (Expr part : parts) {
            String refusal = firstRefusal(part, rule, where);
            if (refusal != null) return refusal;
        }
        return null;
    }
}
