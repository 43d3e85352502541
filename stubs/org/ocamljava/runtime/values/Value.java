/*
 * Stand-in for the OCaml-Java runtime's value type (the runtime is not served by any registry).
 * An immediate holds a long; a block holds a tag and fields; a string, a closure's handle or a
 * channel is kept beside the fields. A closure is a block of tag 247 with its arity.
 */
package org.ocamljava.runtime.values;

import java.lang.invoke.MethodHandle;
import java.util.Arrays;

import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;

public final class Value {
    public static final Value ZERO = createLong(0);
    public static final Value UNIT = ZERO;
    public static final Value ONE = createLong(1);
    public static final Value MINUS_ONE = createLong(-1);

    private final long value;
    private int tag;
    private final Value[] fields;
    private Object custom;
    private int arity;
    private boolean environment;

    private Value(long value, int tag, Value[] fields, Object custom) {
        this.value = value;
        this.tag = tag;
        this.fields = fields;
        this.custom = custom;
    }

    public static Value createLong(long n) {
        return new Value(n, 1000, null, null);
    }

    public static Value createBlock(int tag, Value... fields) {
        return new Value(1, tag, fields.clone(), null);
    }

    public static Value createString(String s) {
        return new Value(1, 252, new Value[0], s);
    }

    /** A custom block holding a Java object, such as a channel. */
    public static Value createCustom(Object o) {
        return new Value(1, 255, new Value[0], o);
    }

    public static Value createClosure(MethodHandle handle) {
        return createClosure(handle, 1);
    }

    public static Value createClosure(MethodHandle handle, int arity) {
        return new Value(1, 247, new Value[0], null).setClosure(handle, arity);
    }

    /** A closure with an environment of size fields, filled by setClosure and the setters. */
    public static Value createClosure(int size) {
        Value closure = new Value(1, 247, new Value[size], null);
        Arrays.fill(closure.fields, ZERO);
        closure.environment = true;
        return closure;
    }

    public Value setClosure(MethodHandle handle) {
        return setClosure(handle, 1);
    }

    public Value setClosure(MethodHandle handle, int arity) {
        this.custom = handle;
        this.arity = arity;
        return this;
    }

    public int getArity() {
        return arity;
    }

    /** Calls the closure with exactly its arity's worth of arguments. */
    public Value invoke(Value... args) throws Fail.Exception, Fatal.Exception {
        Object[] all = Arrays.copyOf(args, args.length + (environment ? 1 : 0), Object[].class);
        if (environment) {
            all[args.length] = this;
        }
        try {
            return (Value) ((MethodHandle) custom).invokeWithArguments(all);
        } catch (Throwable e) {
            throw Value.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /** The long of an immediate; non-zero for a block. */
    public long asLong() {
        return value;
    }

    public long getRawValue() {
        return value;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String asString() {
        return (String) custom;
    }

    public Object asCustom() {
        return custom;
    }

    public Value get(int i) {
        return fields[i];
    }

    public void set(int i, Value v) {
        fields[i] = v;
    }

    public Value get0() { return get(0); }
    public Value get1() { return get(1); }
    public Value get2() { return get(2); }
    public Value get3() { return get(3); }
    public Value get4() { return get(4); }
    public Value get5() { return get(5); }
    public Value get6() { return get(6); }
    public Value get7() { return get(7); }
    public void set0(Value v) { set(0, v); }
    public void set1(Value v) { set(1, v); }
    public void set2(Value v) { set(2, v); }
    public void set3(Value v) { set(3, v); }
    public void set4(Value v) { set(4, v); }
    public void set5(Value v) { set(5, v); }
    public void set6(Value v) { set(6, v); }
    public void set7(Value v) { set(7, v); }
}
