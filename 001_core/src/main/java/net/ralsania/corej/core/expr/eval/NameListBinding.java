package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.corej.core.exec.GroupSplice;
import net.ralsania.corej.core.exec.SortKeys;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.convert.BindingInliner;
import net.ralsania.corej.core.model.MatchDataset;

import org.jspecify.annotations.Nullable;

/**
 * Rules for a bound name list ({@code let loyal = [cm, sectors]}): what it is, where it may be spliced
 * as names, and the refusals for reading it elsewhere.
 */
public final class NameListBinding {

    private NameListBinding() {}

    /**
     * Whether the parsed expression is a name list — a non-empty literal list whose every item is a
     * column reference.
     */
    public static boolean isNameList(@Nullable Expr e) {
        if (!(e instanceof Expr.Lit lit) || lit.kind() != Expr.LitKind.LIST
                || !(lit.value() instanceof List<?> items) || items.isEmpty()) {
            return false;
        }
        for (Object item : items) {
            if (!isColumnName(item)) return false;
        }
        return true;
    }

    /**
     * Whether one name-list member is a column reference: a column, wildcard column or dotted reference.
     */
    public static boolean isColumnName(@Nullable Object item) {
        return item instanceof Expr.Ref ref
                && (ref.kind() == OperandKind.COLUMN
                        || ref.kind() == OperandKind.WILDCARD_COLUMN
                        || ref.kind() == OperandKind.DOTTED_REF);
    }

    /**
     * The column names of a name-list literal, in member order. Precondition: {@link #isNameList} of the
     * literal.
     */
    @SuppressWarnings("unchecked")
    public static List<String> names(Expr.Lit lit) {
        // The unchecked casts hold only under the isNameList precondition; a non-Ref member here
        // throws ClassCastException.
        List<Expr> items = (List<Expr>) lit.value();
        List<String> out = new ArrayList<>(items.size());
        for (Expr item : items) {
            out.add(((Expr.Ref) item).name());
        }
        // The returned list is immutable, so callers cannot reorder or extend the names of the
        // literal.
        return List.copyOf(out);
    }

    /**
     * Whether the parsed expression is a non-empty literal list whose every member is a string literal.
     */
    public static boolean isStringList(@Nullable Expr e) {
        if (!(e instanceof Expr.Lit lit) || lit.kind() != Expr.LitKind.LIST
                || !(lit.value() instanceof List<?> items) || items.isEmpty()) {
            return false;
        }
        for (Object item : items) {
            if (!(item instanceof Expr.Lit member && member.kind() == Expr.LitKind.STRING)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The refusal for a name-slot splice of an operation reference whose binding in {@code bound} holds
     * a string list — quoted strings are never column names. {@code null} when no such splice occurs.
     */
    public static @Nullable String stringListSpliceRefusal(Expr.Call call, Map<String, Expr> bound) {
        for (GroupSplice.Slot slot : GroupSplice.spliceSlots(call)) {
            for (Expr member : slot.operands()) {
                if (member instanceof Expr.Ref ref && ref.kind() == OperandKind.OPERATION_REF) {
                    Expr held = BindingInliner.boundExpression(member, bound);
                    // Only a reference that actually resolves to a different expression counts; an
                    // unbound reference comes back as itself and is left to other checks.
                    if (held != member && isStringList(held)) {
                        return stringListRefusal(call.name(), slot.parameter(), ref.name(), (Expr.Lit) held);
                    }
                }
            }
        }
        return null;
    }

    /** The string-list-in-a-name-slot refusal, naming the unquoted list to write instead. */
    @SuppressWarnings("unchecked")
    public static String stringListRefusal(String function, String parameter, String binding, Expr.Lit strings) {
        // The casts rely on the isStringList shape; each member's value is rendered with
        // String.valueOf, so ["cm", "sectors"] yields the suggestion [cm, sectors].
        List<Expr> items = (List<Expr>) strings.value();
        List<String> names = new ArrayList<>(items.size());
        for (Expr member : items) {
            names.add(String.valueOf(((Expr.Lit) member).value()));
        }
        return "argument '" + parameter + "' of '" + function + "' reads the binding " + binding
                + " as column names, but it holds the strings " + ExpressionPrinter.print(strings)
                + " - a quoted name is a string, never a column: write the columns as names: ["
                + String.join(", ", names) + "]";
    }

    /**
     * The hint for a name-list binding read as a value. When the bound expression holds a bare word,
     * the quoting advice is appended.
     */
    public static String hint(String binding, @Nullable Expr held) {
        return "the binding " + binding + " holds column names: use it in a name slot (group="
                + binding + ") or read its values with values(" + binding
                + "); to compare the names as text, bind the quoted list"
                + (BareWordAdvice.holdsBareWord(held) ? " (" + BareWordAdvice.quoteAdvice(Objects.requireNonNull(held), "") + ")" : "");
    }

    /**
     * Whether the call reads a dataset other than the current one: it has a {@code domain=} argument or
     * is {@code read_value}.
     */
    public static boolean isForeign(Expr.Call call) {
        return call.kwargs().containsKey("domain") || "read_value".equals(call.name());
    }

    /** Whether the binding is spliced into the call's {@code by=} sort keys. */
    private static boolean splicedAsSortKey(Expr.Call call, String binding) {
        Expr by = call.kwargs().get("by");
        if (by == null) {
            return false;
        }
        for (Expr member : SortKeys.members(by)) {
            if (SortKeys.column(member) instanceof Expr.Ref ref && binding.equals(ref.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The refusal for a name list spliced into a foreign call: an unqualified {@code --} name, a
     * {@code --} inside a qualified name, or a qualified name used as a {@code by=} sort key.
     * {@code null} when none applies.
     */
    public static @Nullable String domainPrefixRefusal(Expr.Call call, String binding, @Nullable Expr nameList,
                                                       @Nullable String where) {
        if (!isForeign(call) || !(nameList instanceof Expr.Lit lit) || !isNameList(lit)) {
            return null;
        }
        // Computed once, outside the loop, because it depends only on the call and the binding,
        // not on each spliced name.
        boolean sortKey = splicedAsSortKey(call, binding);
        for (String name : names(lit)) {
            // A "--" name without a dot is unqualified, so under domain= it has no dataset to
            // resolve against and is refused first.
            if (name.startsWith("--") && name.indexOf('.') < 0) {
                return (where == null ? "" : where + ": ") + call.name()
                        + " does not resolve `--` (" + name + ", spliced from " + binding
                        + ") under domain=: name the column of the dataset explicitly";
            }
            String qualifier = MatchDataset.qualifierOf(name);
            // The qualifier and its dot are stripped before testing; for "a.--x" with qualifier
            // "a", substring(2) is "--x".
            if (qualifier != null && name.substring(qualifier.length() + 1).startsWith("--")) {
                return (where == null ? "" : where + ": ") + call.name()
                        + " splices " + name + " (from " + binding
                        + ") under domain= — a `--` inside a qualified name resolves against different"
                        + " datasets on the two sides; name the column explicitly";
            }
            // Qualified names are refused only as by= sort keys; elsewhere a qualified name
            // without "--" passes.
            if (sortKey && qualifier != null) {
                return (where == null ? "" : where + ": ") + call.name()
                        + " splices the qualified name " + name + " (from " + binding
                        + ") into its by= sort keys under domain= — a sort key is a column of the"
                        + " ordered table, written bare";
            }
        }
        return null;
    }

    /**
     * The refusal for the first value read of a name-list binding in the tree, {@code null} when there
     * is none.
     *
     * @param nameLists the name-list bindings in scope
     * @param where     the prefix of the refusal
     */
    public static @Nullable String firstValueRead(Expr tree, Map<String, Expr> nameLists, String where) {
        // With no name lists in scope no read can match, so the tree walk is skipped.
        if (nameLists.isEmpty()) {
            return null;
        }
        String read = firstRead(tree, nameLists.keySet());
        return read == null ? null : where + ": " + hint(read, nameLists.get(read));
    }

    /**
     * The first read of a name-list binding in the tree other than a splice into a name slot, or
     * {@code null}.
     */
    private static @Nullable String firstRead(Expr e, Set<String> nameLists) {
        // The switch has no default; it must list every Expr variant, so a new variant has to be
        // added here or this stops compiling.
        switch (e) {
            case Expr.Ref ref -> {
                return ref.kind() == OperandKind.OPERATION_REF && nameLists.contains(ref.name())
                        ? ref.name() : null;
            }
            case Expr.Lit lit -> {
                if (lit.kind() == Expr.LitKind.LIST && lit.value() instanceof List<?> items) {
                    for (Object item : items) {
                        String read = item instanceof Expr inner ? firstRead(inner, nameLists) : null;
                        if (read != null) {
                            return read;
                        }
                    }
                }
                return null;
            }
            case Expr.Call call -> {
                // Identity, not equality, marks the spliced operands: an equal reference written
                // elsewhere in the call is still a value read.
                Set<Expr> spliced = Collections.newSetFromMap(new IdentityHashMap<>());
                for (GroupSplice.Slot slot : GroupSplice.spliceSlots(call)) {
                    spliced.addAll(slot.operands());
                }
                for (Expr arg : call.args()) {
                    String read = argumentRead(arg, spliced, nameLists);
                    if (read != null) {
                        return read;
                    }
                }
                // Keyword arguments are checked after positional ones, so a positional read wins
                // when both exist.
                for (Map.Entry<String, Expr> kw : call.kwargs().entrySet()) {
                    String read = argumentRead(kw.getValue(), spliced, nameLists);
                    if (read != null) {
                        return read;
                    }
                }
                return null;
            }
            case Expr.Binary b -> {
                // Left is searched before right so the reported read is the first one in source
                // order.
                String left = firstRead(b.left(), nameLists);
                return left != null ? left : firstRead(b.right(), nameLists);
            }
            case Expr.And a -> {
                return firstReadOf(a.parts(), nameLists);
            }
            case Expr.Or o -> {
                return firstReadOf(o.parts(), nameLists);
            }
            case Expr.Not n -> {
                return firstRead(n.inner(), nameLists);
            }
        }
    }

    private static @Nullable String argumentRead(Expr arg, Set<Expr> spliced, Set<String> nameLists) {
        // Both conditions are needed: a splice slot holding something other than a name-list
        // reference is still walked for reads inside it.
        if (spliced.contains(arg) && isNameListRef(arg, nameLists)) {
            return null; // spliced into a name slot: not a value read
        }
        // When the call has no splice slots, a list argument falls through to the plain walk,
        // which checks every member.
        if (arg instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.LIST
                && lit.value() instanceof List<?> items && !spliced.isEmpty()) {
            // inside a list, spliced name-list members are skipped and the other members are checked
            for (Object item : items) {
                if (item instanceof Expr inner
                        && !(spliced.contains(inner) && isNameListRef(inner, nameLists))) {
                    String read = firstRead(inner, nameLists);
                    if (read != null) {
                        return read;
                    }
                }
            }
            return null;
        }
        return firstRead(arg, nameLists);
    }

    private static boolean isNameListRef(Expr e, Set<String> nameLists) {
        return e instanceof Expr.Ref ref
                && ref.kind() == OperandKind.OPERATION_REF && nameLists.contains(ref.name());
    }

    private static @Nullable String firstReadOf(List<Expr> parts, Set<String> nameLists) {
        for (Expr part : parts) {
            String read = firstRead(part, nameLists);
            if (read != null) {
                return read;
            }
        }
        return null;
    }
}
