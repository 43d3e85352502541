/*
 * Stand-in for the OCaml-Java runtime's module registry: each module's global block under its name.
 */
package org.ocamljava.runtime.kernel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ocamljava.runtime.values.Value;

public abstract class AbstractNativeRunner {
    private static final Map<String, Value> GLOBALS = new HashMap<>();

    /** Creates the global block of a module, every slot ZERO, and registers it. */
    public static Value createGlobal(String name, long slots) {
        Value[] fields = new Value[(int) slots];
        Arrays.fill(fields, Value.ZERO);
        Value global = Value.createBlock(0, fields);
        GLOBALS.put(name, global);
        return global;
    }

    public static Value getGlobal(String name) {
        return GLOBALS.get(name);
    }
}
