package net.ralsania.corej.core.expr.eval;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ralsania.corej.core.exec.GroupReaders;
import net.ralsania.corej.core.exec.OrderedReaders;

import org.jspecify.annotations.Nullable;

/**
 * The functions of the rule language by name. Each family of functions registers itself from the static
 * initialiser; an alias shares its descriptor with the name it stands for.
 */
public final class FunctionRegistry {

    /**
     * Linked so that all() answers in registration order.
     */
    private static final Map<String, FunctionDescriptor> BY_NAME = new LinkedHashMap<>();

    static {
        // These calls fix the order all() reports. A name registered by two families throws here
        // and fails the class's initialisation.
        TextFunctions.register();
        DateFunctions.register();
        ListFunctions.register();
        ProviderFunctions.register();
        GroupReaders.register();
        OrderedReaders.register();
        CursorFunctions.register();
    }

    private FunctionRegistry() {
    }

    /** Registers a function under its name; a second registration of a name is a programming fault. */
    public static void register(FunctionDescriptor aDescriptor) {
        register(aDescriptor.name(), aDescriptor);
    }

    /** Registers a descriptor under another name as well. */
    public static void register(String aName, FunctionDescriptor aDescriptor) {
        // putIfAbsent keeps the first descriptor, so a duplicate is reported without replacing it.
        if (BY_NAME.putIfAbsent(aName, aDescriptor) != null) {
            throw new IllegalStateException("function '" + aName + "' is registered twice");
        }
    }

    public static @Nullable FunctionDescriptor descriptor(String aName) {
        return BY_NAME.get(aName);
    }

    /** Every registration in registration order; an alias repeats its descriptor. */
    public static Iterable<FunctionDescriptor> all() {
        return BY_NAME.values();
    }
}
