/*
 * Tests the helpers in Tools' global block: slot 0 gives a path's tag set from the _tags rules,
 * and slot 1 lists the paths where a name may be found. Slot 2 prints a string list, and slot 3
 * turns an element printer into an option printer. _tags is written to the working folder before
 * the entries run, and after them Pathname's include folders are set to [lib].
 */
package ocaml.tools.ocamlbuild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.values.Value;

/** Runs in target/, where it writes the _tags file that Configuration reads. */
class ToolsTest {
	@BeforeAll
	static void entries() throws Exception {
		Files.writeString(Path.of("_tags"), "# tags\n\n<src/*.ml>: debug, rectypes\n<**/b.ml> : debug\n"
				+ "true: -rectypes, all\n<src/**>: deep\n");
		My_std.entry();
		Pathname.entry();
		Tags.entry();
		Tools.entry();
		// This is why a bare a.ml also yields lib/a.ml below.
		Pathname.GLOBALS.get0().set0(Main.list_1702("lib"));
	}

	static String print(Value printer, Value value) throws Exception {
		StringBuilder out = new StringBuilder();
		NativeApply.apply(printer, Value.createCustom(out), value);
		return out.toString();
	}

	static String tags(String path) throws Exception {
		return print(Tags.GLOBALS.get(25), NativeApply.apply(Tools.GLOBALS.get0(), Value.createString(path)));
	}

	@Test
	void tagsOfPathnameFollowTheTagsFile() throws Exception {
		assertEquals("all, debug, deep, extension:ml, file:src/a.ml", tags("src/a.ml"));
		assertEquals("all, debug, extension:ml, file:x/y/b.ml", tags("x/y/b.ml"));
		assertEquals("all, extension:, file:src", tags("src"));
		assertEquals("all, deep, extension:mli, file:src/a.mli", tags("src/a.mli"));
	}

	@Test
	void pathAndContextOfString() throws Exception {
		Value listPrinter = Tools.GLOBALS.get2();
		// A bare name is tried in the current folder, then in each include folder; a name with a
		// folder, even ./, stays as given.
		assertEquals("[a.ml; lib/a.ml]", print(listPrinter,
				NativeApply.apply(Tools.GLOBALS.get1(), Value.createString("a.ml"))));
		assertEquals("[src/a.ml]", print(listPrinter,
				NativeApply.apply(Tools.GLOBALS.get1(), Value.createString("src/a.ml"))));
		assertEquals("[src]", print(listPrinter, Pathname.include_dirs_of_1729(Value.createString("src"))));
		assertEquals("[./a.ml]", print(listPrinter,
				NativeApply.apply(Tools.GLOBALS.get1(), Value.createString("./a.ml"))));
	}

	@Test
	void optPrint() throws Exception {
		Value optPrint = NativeApply.apply(Tools.GLOBALS.get(3), My_std.GLOBALS.get(10).get0());
		assertEquals("None", print(optPrint, Value.ZERO));
		assertEquals("Some x", print(optPrint, Value.createBlock(0, Value.createString("x"))));
	}
}
