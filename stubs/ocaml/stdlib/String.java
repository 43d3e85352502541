/*
 * Stand-in for OCaml's String module: global slot 22 is compare.
 */
package ocaml.stdlib;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.values.Value;

public final class String {
    public static final Value GLOBALS = AbstractNativeRunner.createGlobal("String", 23);

    static {
        try {
            GLOBALS.set(22, Value.createClosure(MethodHandles.lookup().findStatic(String.class, "compare",
                    MethodType.methodType(Value.class, Value.class, Value.class)), 2));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Value compare(Value a, Value b) {
        // Orders UTF-16 code units, while OCaml's String.compare orders bytes, so non-ASCII order
        // may differ.
        return Value.createLong(Integer.signum(a.asString().compareTo(b.asString())));
    }
}
