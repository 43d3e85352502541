/*
 * Stand-in for the OCaml-Java runtime's application of closures: exact, partial and over-application.
 */
package org.ocamljava.runtime.kernel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import org.ocamljava.runtime.values.Value;

public final class NativeApply {
    private static final MethodHandle REST;

    static {
        try {
            REST = MethodHandles.lookup().findStatic(NativeApply.class, "rest", MethodType
                    .methodType(Value.class, Value.class, Value[].class, Value[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Value apply(Value f, Value... args) throws Fail.Exception, Fatal.Exception {
        int arity = f.getArity();
        if (args.length == arity) {
            return f.invoke(args);
        }
        if (args.length > arity) {
            return apply(f.invoke(Arrays.copyOf(args, arity)), Arrays.copyOfRange(args, arity, args.length));
        }
        // fewer arguments: a closure waiting for the rest
        int missing = arity - args.length;
        return Value.createClosure(MethodHandles.insertArguments(REST, 0, f, args)
                .asCollector(Value[].class, missing), missing);
    }

    private static Value rest(Value f, Value[] given, Value[] more) throws Fail.Exception, Fatal.Exception {
        Value[] all = Arrays.copyOf(given, given.length + more.length);
        System.arraycopy(more, 0, all, given.length, more.length);
        return f.invoke(all);
    }
}
