/*
 * Applies the closures in Log's global block directly through NativeApply while System.out points
 * at an in-memory buffer, so each test can compare the exact text printed. Each test first calls
 * slot 6 with an optional log-file path. It then runs the same call sequence in build, whose last
 * call passes how (ZERO or a block around Display.ERROR) to slot 7.
 */
package ocaml.tools.ocamlbuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.values.Value;

/** Log's jobs through its global, as entry() fills it, on a display that writes to out. */
class LogTest {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Kept so restore can put the real stream back; otherwise later tests in the same JVM would
	 * print into this buffer.
	 */
	final PrintStream stdout = System.out;
	Value log;

	@BeforeEach
	void entries() throws Exception {
		My_std.entry();
		My_unix.entry();
		Log.entry();
		log = Log.GLOBALS;
		// Swapped in only after the entries, with autoflush on, so the buffer holds just what the
		// test's own calls print.
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restore() {
		System.setOut(stdout);
	}

	static Value s(String text) {
		return Value.createString(text);
	}

	/**
	 * Sends a command for a.cmo, a level-2 and a level-1 message and an error, then passes an
	 * action to slot 8 and calls slot 9 before finishing.
	 */
	void build(Value how) throws Exception {
		NativeApply.apply(log.get5(), Value.ZERO, s("ocamlc -c a.ml"), s("a.cmo"), Value.ZERO);
		NativeApply.apply(log.get1(), Value.createLong(2), s("hidden %s"), s("x"));
		NativeApply.apply(log.get1(), Value.ONE, s("shown %d"), Value.createLong(5));
		NativeApply.apply(log.get2(), s("error %s"), s("x"));
		// Field 2 of the action's three-field environment holds the text that Main.show_1706
		// writes; that text reaches stdout but not the log file.
		Value action = Value.createClosure(3).setClosure(Main.show_1706);
		action.set2(s("output\n"));
		NativeApply.apply(log.get(8), action);
		NativeApply.apply(log.get(9), Value.UNIT);
		NativeApply.apply(log.get7(), how, Value.UNIT);
	}

	@Test
	void classicDisplayAndLogFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("build.log");
		// Block(0, path) is OCaml's Some, so lines also go to build.log. The file lacks the
		// action's output, and on the classic display the level-2 message appears nowhere.
		NativeApply.apply(log.get6(), Value.createBlock(0, s(file.toString())));
		build(Value.ZERO);
		assertEquals("ocamlc -c a.ml\nshown 5\nerror x\noutput\n", out.toString());
		assertEquals("ocamlc -c a.ml\nshown 5\nerror x\n", Files.readString(file));
	}

	@Test
	void sophisticatedOnlyOnATerminalAtLevelOne() throws Exception {
		// not degraded, and a terminal test that answers true
		My_unix.GLOBALS.set0(Value.createBlock(250, Value.ZERO));
		My_unix.GLOBALS.get(12).set(8, Value.createClosure(My_unix.degraded_1212));
		NativeApply.apply(log.get6(), Value.ZERO);
		build(Value.createBlock(0, Display.ERROR));
		// The status is 39 characters including its leading carriage return, so clear writes 38
		// spaces over the visible part and goes back to the line start.
		String status = "\r[00:00:00] 1 commands run, last: a.cmo";
		String clear = "\r" + " ".repeat(status.length() - 1) + "\r";
		assertEquals(status + clear + "shown 5\n" + status + clear + "error x\n" + status + clear + "output\n"
				+ status + status + clear + "Build failed after 1 commands in 00:00:00.\n", out.toString());

		out.reset();
		// With the level in slot 0 raised to 2 and slot 6 called again, the same faked terminal
		// gives the classic display, where the level-2 message shows.
		log.get0().set0(Value.createLong(2));
		NativeApply.apply(log.get6(), Value.ZERO);
		build(Value.ZERO);
		assertTrue(out.toString().startsWith("ocamlc -c a.ml\nhidden x\n"), out.toString());
	}
}
