/*
 * Stand-in for the OCaml-Java runtime's string primitives.
 */
package org.ocamljava.runtime.primitives.stdlib;

import org.ocamljava.runtime.values.Value;

public final class Str {
    /** ONE when the two strings' contents differ. */
    public static Value caml_string_notequal(Value a, Value b) {
        return a.asString().equals(b.asString()) ? Value.ZERO : Value.ONE;
    }
}
