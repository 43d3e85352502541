package ocaml.tools.ocamlbuild;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import ocaml.stdlib.Format;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

/**
 * Runtime form of the standard helpers. entry() fills slot 10 with the string module, whose field 0
 * prints a string on a formatter.
 */
@CompiledModule
public final class My_std implements OCamlJavaModule {
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	public static Value createConstants() {
		// Fields 0 to 2 print a list: its opening, the separator between elements, its closing.
		// Field 3 is the name of the current folder, which filename_concat_1600 leaves out.
		return Value.createBlock(0, Value.createString("["), Value.createString("; "), Value
				.createString("]"), Value.createString("."));
	}

	/**
	 * Forces a lazy value: a block of tag 246 holds a closure from unit. The result is kept in
	 * field 0 and the tag becomes 250, so the closure runs once.
	 */
	public static Value ___1648(Value lazy) throws Fail.Exception, Fatal.Exception {
		if (lazy.getTag() == 246) {
			lazy.set0(NativeApply.apply(lazy.get0(), Value.UNIT));
			lazy.setTag(250);
		}
		return lazy.get0();
	}

	public static Value filename_concat_1600(Value dir, Value name) {
		return dir.asString().equals(CONSTANTS.get3().asString()) ? name
				: Value.createString(dir.asString() + "/" + name.asString());
	}

	/** Prints list as [a; b], each element through printer. */
	public static Value print_1300(Value printer, Value formatter, Value list)
			throws Fail.Exception, Fatal.Exception {
		Format.pp_print_string_1264(formatter, CONSTANTS.get0());
		for (Value rest = list; (int) rest.asLong() != 0; rest = rest.get1()) {
			NativeApply.apply(printer, formatter, rest.get0());
			if ((int) rest.get1().asLong() != 0) {
				Format.pp_print_string_1264(formatter, CONSTANTS.get1());
			}
		}
		return Format.pp_print_string_1264(formatter, CONSTANTS.get2());
	}

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__My_std", 11);
		// The string module's printer is the formatter's own.
		GLOBALS.set(10, Value.createBlock(0, Value.createClosure(link(Format.class,
				"pp_print_string_1264", 2), 2)));
		return Value.ZERO;
	}

	// Resolves a static method of a module, taking arity values, for the modules of this package.
	static MethodHandle link(Class<?> module, String name, int arity) {
		try {
			return MethodHandles.lookup().findStatic(module, name,
					MethodType.methodType(Value.class, java.util.Collections.nCopies(arity, Value.class)));
		} catch (ReflectiveOperationException e) {
			throw new LinkageError(name, e);
		}
	}
}
