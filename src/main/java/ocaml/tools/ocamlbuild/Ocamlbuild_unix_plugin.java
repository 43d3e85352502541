package ocaml.tools.ocamlbuild;

import java.lang.invoke.MethodHandle;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

/**
 * Runtime form of the unix plugin. setup_2270 gives My_unix the real terminal test and makes it
 * not degraded.
 */
@CompiledModule
public final class Ocamlbuild_unix_plugin implements OCamlJavaModule {
	public static Value GLOBALS;

	public static final MethodHandle is_a_tty_2262 = My_std.link(Ocamlbuild_unix_plugin.class,
			"is_a_tty_2262", 1);

	/** Standard output counts as a terminal when a console is attached. */
	public static Value is_a_tty_2262(Value unit) {
		return System.console() != null ? Value.ONE : Value.ZERO;
	}

	public static Value setup_2270(Value unit) throws Fail.Exception, Fatal.Exception {
		Value myUnix = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__My_unix");
		// an already forced lazy (tag 250) holding false
		myUnix.set0(Value.createBlock(250, Value.ZERO));
		myUnix.get(12).set(8, Value.createClosure(is_a_tty_2262));
		return Value.UNIT;
	}

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Ocamlbuild_unix_plugin", 0L);
		return Value.ZERO;
	}
}
