/*
 * Stand-in for OCaml's Sys module: global slot 0 is the command line (a list of strings, the
 * program first), slot 1 executable_name, the jar or the class folder this program was loaded from.
 */
package ocaml.stdlib;

import java.io.File;

import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.values.Value;

public final class Sys {
    public static Value GLOBALS;

    public static void entry(java.lang.String[] args) throws Exception {
        GLOBALS = AbstractNativeRunner.createGlobal("Sys", 2);
        Value argv = Value.ZERO;
        for (int i = args.length - 1; i >= 0; i--) {
            argv = Value.createBlock(0, Value.createString(args[i]), argv);
        }
        GLOBALS.set1(Value.createString(new File(Sys.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath()));
        GLOBALS.set0(Value.createBlock(0, GLOBALS.get1(), argv));
    }
}
