package net.ralsania.corej.core.expr.typed;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ralsania.corej.core.expr.eval.FunctionDescriptor;
import net.ralsania.corej.core.expr.eval.FunctionRegistry;
import net.ralsania.corej.core.expr.eval.MetadataAttribute;

import org.jspecify.annotations.Nullable;

/**
 * The declared result types of the language's elements: the registered functions, the metadata accessors, and the
 * metadata operand families ({@code variable_*}, {@code dataset_*}, ...) keyed by the attribute they name.
 */
public final class ElementTable {

    /** The metadata operand families, by the scope of the accessors whose attributes they name. */
    private static final Map<String, MetadataAttribute.Scope> FAMILIES = families();

    private ElementTable() {
    }

    private static Map<String, MetadataAttribute.Scope> families() {
        Map<String, MetadataAttribute.Scope> out = new LinkedHashMap<>();
        // Three sources times two scopes give variable, dataset, library_variable,
        // library_dataset, define_variable and define_dataset.
        for (String source : new String[] {"", "library_", "define_"}) {
            out.put(source + "variable", MetadataAttribute.Scope.VARIABLE);
            out.put(source + "dataset", MetadataAttribute.Scope.DATASET);
        }
        // define_vlm names variable-scoped keys, because its entries describe the values of one
        // variable.
        out.put("define_vlm", MetadataAttribute.Scope.VARIABLE);
        return out;
    }

    /** The declared result type of a function or a metadata accessor; null for a name that is neither. */
    public static @Nullable ExprType resultType(String aFunction) {
        // A registered function shadows a metadata accessor that has the same name.
        FunctionDescriptor d = FunctionRegistry.descriptor(aFunction);
        if (d != null) {
            return d.result();
        }
        MetadataAttribute accessor = MetadataAttribute.fromFunction(aFunction);
        return accessor == null ? null : StageAChecker.accessorType(accessor);
    }

    /** Per metadata operand family, the result type of each attribute key it names ({@code variable} → {@code length:number}). */
    public static Map<String, Map<String, ExprType>> keyedResultTypes() {
        Map<String, Map<String, ExprType>> out = new LinkedHashMap<>();
        // Families keep insertion order and keys keep enum order, because both maps are
        // LinkedHashMaps.
        for (Map.Entry<String, MetadataAttribute.Scope> family : FAMILIES.entrySet()) {
            Map<String, ExprType> keyed = new LinkedHashMap<>();
            for (MetadataAttribute attr : MetadataAttribute.values()) {
                if (attr.scope() == family.getValue()) {
                    keyed.put(key(attr), StageAChecker.accessorType(attr));
                }
            }
            out.put(family.getKey(), keyed);
        }
        return out;
    }

    /** The type of a metadata operand such as {@code library_variable_length}; null for a name of no family. */
    static @Nullable ExprType operandType(String aName) {
        // The table is rebuilt on each call; a name that matches a family prefix but no key of it
        // goes on to the next family.
        for (Map.Entry<String, Map<String, ExprType>> family : keyedResultTypes().entrySet()) {
            if (aName.startsWith(family.getKey() + "_")) {
                // For example, "library_variable_length" gives family "library_variable" and key
                // "length".
                ExprType type = family.getValue().get(aName.substring(family.getKey().length() + 1));
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    /** The attribute key an accessor names: its function name without the scope word. */
    private static String key(MetadataAttribute aAttribute) {
        String name = aAttribute.functionName();
        String scope = aAttribute.scope() == MetadataAttribute.Scope.VARIABLE ? "variable_" : "dataset_";
        // For example, "variable_length" gives "length"; a name without the scope prefix is kept
        // whole.
        return name.startsWith(scope) ? name.substring(scope.length()) : name;
    }
}
