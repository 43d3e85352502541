/*
 * Stand-in for OCaml's Set functor: an ordered set without duplicates, kept as a list in increasing
 * order; the empty set is ZERO. fun_1855 applies the functor to a block holding compare, giving the
 * 24 slots that Tags copies, of which 3 (add), 5 (remove) and 11 (subset) hold closures that keep
 * compare in their field 3.
 */
package ocaml.stdlib;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;

import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.values.Value;

public final class Set {
    public static Value fun_1855(Value ord) {
        Value[] slots = new Value[24];
        // Every slot but 3, 5 and 11 stays ZERO, so only add, remove and subset work; OCaml's
        // Set.Make fills each slot with a function.
        java.util.Arrays.fill(slots, Value.ZERO);
        slots[3] = closure("add_1073", ord);
        slots[5] = closure("remove_1154", ord);
        slots[11] = closure("subset_1228", ord);
        return Value.createBlock(0, slots);
    }

    private static Value closure(java.lang.String name, Value ord) {
        MethodHandle handle;
        try {
            handle = MethodHandles.lookup().findStatic(Set.class, name,
                    MethodType.methodType(Value.class, Value.class, Value.class, Value.class));
        } catch (ReflectiveOperationException e) {
            throw new LinkageError(name, e);
        }
        Value closure = Value.createClosure(4).setClosure(handle, 2);
        closure.set3(ord.get0());
        return closure;
    }

    private static ArrayList<Value> elements(Value set) {
        ArrayList<Value> elements = new ArrayList<>();
        for (; (int) set.asLong() != 0; set = set.get1()) {
            elements.add(set.get0());
        }
        return elements;
    }

    private static Value of(ArrayList<Value> elements) {
        Value set = Value.ZERO;
        for (int i = elements.size() - 1; i >= 0; i--) {
            set = Value.createBlock(0, elements.get(i), set);
        }
        return set;
    }

    /** Where x stands in the elements, or -(insertion point) - 1 when it is not there. */
    private static int find(ArrayList<Value> elements, Value x, Value env) throws Fail.Exception, Fatal.Exception {
        int i = 0;
        for (; i < elements.size(); i++) {
            long c = NativeApply.apply(env.get3(), x, elements.get(i)).asLong();
            if (c == 0) {
                return i;
            }
            if (c < 0) {
                break;
            }
        }
        return -i - 1;
    }

    /**
     * Each add or remove rebuilds the whole list in linear time, where OCaml's balanced-tree sets
     * take logarithmic time.
     */
    public static Value add_1073(Value x, Value set, Value env) throws Fail.Exception, Fatal.Exception {
        ArrayList<Value> elements = elements(set);
        int i = find(elements, x, env);
        if (i >= 0) {
            return set;
        }
        elements.add(-i - 1, x);
        return of(elements);
    }

    public static Value remove_1154(Value x, Value set, Value env) throws Fail.Exception, Fatal.Exception {
        ArrayList<Value> elements = elements(set);
        int i = find(elements, x, env);
        if (i < 0) {
            return set;
        }
        elements.remove(i);
        return of(elements);
    }

    public static Value subset_1228(Value small, Value big, Value env) throws Fail.Exception, Fatal.Exception {
        ArrayList<Value> elements = elements(big);
        for (Value x : elements(small)) {
            if (find(elements, x, env) < 0) {
                return Value.ZERO;
            }
        }
        return Value.ONE;
    }

    public static Value fold_1244(Value f, Value set, Value acc) throws Fail.Exception, Fatal.Exception {
        for (Value x : elements(set)) {
            acc = NativeApply.apply(f, x, acc);
        }
        return acc;
    }
}
