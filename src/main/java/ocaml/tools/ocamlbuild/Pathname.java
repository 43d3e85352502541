package ocaml.tools.ocamlbuild;

import java.lang.invoke.MethodHandle;
import java.util.HashMap;
import java.util.Map;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

/**
 * Runtime form of the path module. Slots: 0 the include folders that Main hands over (a ref to a
 * list), 10 the current folder ".", 14 basename, 15 dirname, 33 "is implicit".
 */
@CompiledModule
public final class Pathname implements OCamlJavaModule {
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	public static Value createConstants() {
		// Field 0 is the current folder; fields 1 to 3 are the starts of the paths that are not
		// implicit.
		return Value.createBlock(0, Value.createString("."), Value.createString("/"), Value
				.createString("./"), Value.createString("../"));
	}

	/** The folders recorded by define_context_1732, by the folder they are seen from. */
	private static final Map<String, Value> contexts = new HashMap<>();

	public static final MethodHandle basename_1650 = My_std.link(Pathname.class, "basename_1650", 1);
	public static final MethodHandle dirname_1654 = My_std.link(Pathname.class, "dirname_1654", 1);
	public static final MethodHandle is_implicit_1669 = My_std.link(Pathname.class, "is_implicit_1669", 1);

	public static Value basename_1650(Value path) {
		String s = path.asString();
		return Value.createString(s.substring(s.lastIndexOf('/') + 1));
	}

	/** The folder of path: "." for none, "/" for the root. */
	public static Value dirname_1654(Value path) {
		String s = path.asString();
		int slash = s.lastIndexOf('/');
		return slash < 0 ? CONSTANTS.get0() : Value.createString(slash == 0 ? "/" : s.substring(0, slash));
	}

	public static Value is_implicit_1669(Value path) {
		String s = path.asString();
		return s.startsWith(CONSTANTS.get1().asString()) || s.startsWith(CONSTANTS.get2().asString())
				|| s.startsWith(CONSTANTS.get3().asString()) ? Value.ZERO : Value.ONE;
	}

	/** The part after the last dot of the last name, "" for none. */
	public static Value get_extension_1661(Value path) {
		String base = basename_1650(path).asString();
		int dot = base.lastIndexOf('.');
		return Value.createString(dot < 0 ? "" : base.substring(dot + 1));
	}

	public static Value define_context_1732(Value dir, Value dirs) {
		contexts.put(dir.asString(), dirs);
		return Value.UNIT;
	}

	/** The folders recorded for dir, or "." followed by the include folders. */
	public static Value include_dirs_of_1729(Value dir) {
		Value dirs = contexts.get(dir.asString());
		return dirs != null ? dirs : Value.createBlock(0, CONSTANTS.get0(), GLOBALS.get0().get0());
	}

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Pathname", 34);
		GLOBALS.set0(Value.createBlock(0, Value.ZERO));
		GLOBALS.set(10, CONSTANTS.get0());
		GLOBALS.set(14, Value.createClosure(basename_1650));
		GLOBALS.set(15, Value.createClosure(dirname_1654));
		GLOBALS.set(33, Value.createClosure(is_implicit_1669));
		return Value.ZERO;
	}
}
