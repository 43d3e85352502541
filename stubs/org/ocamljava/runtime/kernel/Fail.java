/*
 * Stand-in for the OCaml-Java runtime's raised OCaml exceptions.
 */
package org.ocamljava.runtime.kernel;

import org.ocamljava.runtime.values.Value;

public final class Fail {
    /** Carries the raised exception value. */
    public static final class Exception extends java.lang.Exception {
        private final transient Value value;

        public Exception(Value value) {
            super(value.getTag() == 252 ? value.asString() : null, null, false, false);
            this.value = value;
        }

        public Value getValue() {
            return value;
        }
    }
}
