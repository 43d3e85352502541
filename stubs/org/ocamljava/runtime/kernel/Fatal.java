/*
 * Stand-in for the OCaml-Java runtime's fatal errors.
 */
package org.ocamljava.runtime.kernel;

public final class Fatal {
    public static final class Exception extends java.lang.Exception {
    }
}
