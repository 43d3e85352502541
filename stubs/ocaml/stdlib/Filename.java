/*
 * Stand-in for OCaml's Filename module: global slot 6 is check_suffix.
 */
package ocaml.stdlib;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.values.Value;

public final class Filename {
    /**
     * Every slot but 6 stays ZERO; OCaml's Filename fills its other slots with functions.
     */
    public static final Value GLOBALS = AbstractNativeRunner.createGlobal("Filename", 7);

    static {
        try {
            GLOBALS.set6(Value.createClosure(MethodHandles.lookup().findStatic(Filename.class, "check_suffix",
                    MethodType.methodType(Value.class, Value.class, Value.class)), 2));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Value check_suffix(Value name, Value suffix) {
        return name.asString().endsWith(suffix.asString()) ? Value.ONE : Value.ZERO;
    }
}
