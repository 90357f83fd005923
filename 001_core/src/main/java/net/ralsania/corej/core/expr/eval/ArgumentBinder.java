package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * Binds a call's operands to the function's parameters: slot {@code i} holds the operand of parameter {@code i},
 * positional first, then by keyword; positions past the fixed parameters follow them, for a trailing collector.
 */
public final class ArgumentBinder {

    private ArgumentBinder() {
    }

    /**
     * The operands by parameter; null where an optional parameter is not given.
     *
     * @throws ExpressionException for too many positional operands, an unknown or repeated keyword, or a required
     *         parameter not given
     */
    public static List<@Nullable Expr> bind(FunctionDescriptor aDescriptor, Expr.Call aCall) {
        List<Parameter> params = aDescriptor.parameters();
        // Only a last parameter marked as a collector takes extra positional operands.
        boolean collects = !params.isEmpty() && params.getLast().collector();
        List<Expr> args = aCall.args();
        if (args.size() > params.size() && !collects) {
            throw new ExpressionException(aCall.name() + "(…) takes at most " + params.size() + " positional operand"
                    + (params.size() == 1 ? "" : "s") + " (" + names(params) + "), not " + args.size());
        }
        List<@Nullable Expr> bound = new ArrayList<>(Math.max(params.size(), args.size()));
        // Positional operands fill the first slots; extras past the fixed parameters stay after
        // them, for the collector.
        bound.addAll(args);
        // Padding to the parameter count lets a keyword fill any slot by index.
        while (bound.size() < params.size()) {
            bound.add(null);
        }
        for (Map.Entry<String, Expr> kw : aCall.kwargs().entrySet()) {
            int slot = indexOf(params, kw.getKey());
            if (slot < 0) {
                throw new ExpressionException(aCall.name() + "(…) has no parameter '" + kw.getKey()
                        + "' — its parameters are " + names(params));
            }
            // The keywords come as a map, so a name cannot repeat among them; a clash can only be
            // with a positional operand.
            if (bound.get(slot) != null) {
                throw new ExpressionException(aCall.name() + "(…) is given '" + kw.getKey()
                        + "' twice, by position and by keyword");
            }
            bound.set(slot, kw.getValue());
        }
        // Only the fixed slots are checked; a required parameter still null after the keywords is
        // missing.
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).required() && bound.get(i) == null) {
                throw new ExpressionException(aCall.name() + "(…) needs its operand '" + params.get(i).name() + "'");
            }
        }
        return bound;
    }

    private static int indexOf(List<Parameter> aParams, String aName) {
        for (int i = 0; i < aParams.size(); i++) {
            if (aParams.get(i).name().equals(aName)) {
                return i;
            }
        }
        return -1;
    }

    private static String names(List<Parameter> aParams) {
        List<String> out = new ArrayList<>();
        for (Parameter p : aParams) {
            out.add(p.name());
        }
        // A function with no parameters is named as having none.
        return out.isEmpty() ? "none" : String.join(", ", out);
    }
}
