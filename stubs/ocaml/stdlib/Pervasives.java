/*
 * Stand-in for OCaml's Pervasives module: ^ and ^^ (a format is a plain string).
 */
package ocaml.stdlib;

import org.ocamljava.runtime.values.Value;

public final class Pervasives {
    public static Value __1102(Value a, Value b) {
        return Value.createString(a.asString() + b.asString());
    }

    public static Value ___1291(Value a, Value b) {
        return __1102(a, b);
    }
}
