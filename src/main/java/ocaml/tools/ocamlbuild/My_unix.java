package ocaml.tools.ocamlbuild;

import java.lang.invoke.MethodHandle;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

/**
 * Runtime form of the system module. Slot 0 is the lazy "degraded" flag and slot 12 the
 * implementation block, whose field 8 says whether standard output is a terminal. Without the unix
 * plugin the system is degraded and never a terminal; Ocamlbuild_unix_plugin.setup_2270 replaces
 * both.
 */
@CompiledModule
public final class My_unix implements OCamlJavaModule {
	public static Value GLOBALS;

	public static final MethodHandle degraded_1212 = My_std.link(My_unix.class, "degraded_1212", 1);
	public static final MethodHandle is_a_tty_1216 = My_std.link(My_unix.class, "is_a_tty_1216", 1);

	public static Value degraded_1212(Value unit) {
		return Value.ONE;
	}

	public static Value is_a_tty_1216(Value unit) {
		return Value.ZERO;
	}

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__My_unix", 13);
		GLOBALS.set0(Value.createBlock(246, Value.createClosure(degraded_1212)));
		Value[] implementation = new Value[9];
		java.util.Arrays.fill(implementation, Value.ZERO);
		implementation[8] = Value.createClosure(is_a_tty_1216);
		GLOBALS.set(12, Value.createBlock(0, implementation));
		return Value.ZERO;
	}
}
