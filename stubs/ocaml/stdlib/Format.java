/*
 * Stand-in for OCaml's Format module. A formatter is a custom value holding a java.lang.Appendable.
 * A format is a plain string with the conversions %s, %d, %a (printer, then value) and %%, and the
 * directives @[<n> and @[ (open a box), @] (close it), @  (a space), @. (a new line, then a flush)
 * and @@. Boxes do not indent.
 */
package ocaml.stdlib;

import java.io.Flushable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.values.Value;

public final class Format {
    private static final MethodHandle START;
    private static final MethodHandle PRINT;

    static {
        try {
            START = MethodHandles.lookup().findStatic(Format.class, "start",
                    MethodType.methodType(Value.class, Value.class, Value.class, Value.class));
            PRINT = MethodHandles.lookup().findStatic(Format.class, "print", MethodType.methodType(
                    Value.class, Value.class, Value.class, Value.class, Value[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A closure that takes the format, then one argument per conversion, and prints on ppf. */
    public static Value fprintf_1663(Value ppf) {
        return Value.createClosure(MethodHandles.insertArguments(START, 0, ppf, Value.ZERO));
    }

    /** Takes the format's arguments, then hands the printed string to k. */
    public static Value kasprintf_1690(Value k, Value format) throws Fail.Exception, Fatal.Exception {
        return start(Value.ZERO, k, format);
    }

    public static Value pp_print_string_1264(Value ppf, Value s) {
        try {
            ((Appendable) ppf.asCustom()).append(s.asString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Value.UNIT;
    }

    private static Value start(Value ppf, Value k, Value format) throws Fail.Exception, Fatal.Exception {
        java.lang.String f = format.asString();
        int count = 0;
        for (int i = 0; i < f.length() - 1; i++) {
            if (f.charAt(i) == '%') {
                char c = f.charAt(++i);
                count += c == 'a' ? 2 : c == '%' ? 0 : 1;
            }
        }
        return count == 0 ? print(format, ppf, k, new Value[0]) : Value.createClosure(
                MethodHandles.insertArguments(PRINT, 0, format, ppf, k).asCollector(Value[].class, count),
                count);
    }

    private static Value print(Value format, Value ppf, Value k, Value[] args)
            throws Fail.Exception, Fatal.Exception {
        StringBuilder buffer = new StringBuilder();
        Value target = (int) k.asLong() != 0 ? Value.createCustom(buffer) : ppf;
        java.lang.String f = format.asString();
        StringBuilder text = new StringBuilder();
        int a = 0;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            char d = i + 1 < f.length() ? f.charAt(i + 1) : 0;
            if (c == '%' && d != 0) {
                i++;
                if (d == 's') {
                    text.append(args[a++].asString());
                } else if (d == 'd') {
                    text.append(args[a++].asLong());
                } else if (d == 'a') {
                    pp_print_string_1264(target, Value.createString(text.toString()));
                    text.setLength(0);
                    NativeApply.apply(args[a], target, args[a + 1]);
                    a += 2;
                } else {
                    // A conversion other than %%, such as %i or %c, prints only its letter and
                    // leaves its counted argument unused; OCaml's Format formats that argument.
                    text.append(d);
                }
            } else if (c == '@' && d != 0) {
                i++;
                if (d == '[' && i + 1 < f.length() && f.charAt(i + 1) == '<') {
                    i = f.indexOf('>', i);
                } else if (d == ' ' || d == '@') {
                    text.append(d);
                } else if (d == '.') {
                    text.append('\n');
                }
            } else {
                text.append(c);
            }
        }
        pp_print_string_1264(target, Value.createString(text.toString()));
        if ((int) k.asLong() != 0) {
            return NativeApply.apply(k, Value.createString(buffer.toString()));
        }
        // The flush follows every print to a formatter, not only @. or @? as in OCaml's Format.
        try {
            if (ppf.asCustom() instanceof Flushable) {
                ((Flushable) ppf.asCustom()).flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Value.UNIT;
    }
}
