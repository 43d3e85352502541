/*
 * Starts the build tool. entry() registers an empty global block for this module, tests the value
 * in Sys's slot 1 against the ".jar" constant through Filename's slot 6 to decide whether
 * Ocamlbuild_unix_plugin.setup_2270 runs, then calls Main.main_1638.
 */
package ocaml.tools.ocamlbuild;

import ocaml.stdlib.Filename;
import ocaml.stdlib.Sys;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Ocamlbuild implements OCamlJavaModule {

    /* static class fields */
    public static Value GLOBALS = null;
    /**
     * Built when the class is initialized; field 0 holds the ".jar" string used by entry().
     */
    private static Value CONSTANTS = createConstants();

    public static Value createConstants() {
        return Value.createBlock(0, Value.createString(".jar"));
    }

    public static Value entry() throws Fail.Exception, Fatal.Exception {
        try {
            // The block has zero slots and only registers this module's name.
            GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Ocamlbuild", 0L);
            // the unix plugin is set up unless the executable name carries the ".jar" suffix
            if ((int) NativeApply.apply(
                    Filename.GLOBALS.get6(),
                    Sys.GLOBALS.get1(),
                    CONSTANTS.get0())
                    .asLong() == 0) {
                // Runs before Main.main_1638, so the setup is already in place when the main run
                // starts.
                Ocamlbuild_unix_plugin.setup_2270(Value.ZERO);
            }
            Main.main_1638(Value.ZERO);
            return Value.ZERO;
        } catch (Throwable e0) {
            // Exceptions from the setup or the main run pass through rethrow unchanged.
            throw rethrow(e0);
        }
    }

    /**
     * Throws the given Throwable as it is, through an unchecked cast, so checked exceptions escape
     * without being declared or wrapped; the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
        throw (T) e;
    }

}
