/*
 * Stand-in for OCaml's List module; a list is ZERO or a block (head, tail).
 */
package ocaml.stdlib;

import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.values.Value;

public final class List {
    public static Value map_1040(Value f, Value list) throws Fail.Exception, Fatal.Exception {
        if ((int) list.asLong() == 0) {
            return Value.ZERO;
        }
        Value head = NativeApply.apply(f, list.get0());
        return Value.createBlock(0, head, map_1040(f, list.get1()));
    }

    public static Value fold_right_1079(Value f, Value list, Value init) throws Fail.Exception, Fatal.Exception {
        return (int) list.asLong() == 0 ? init
                : NativeApply.apply(f, list.get0(), fold_right_1079(f, list.get1(), init));
    }
}
