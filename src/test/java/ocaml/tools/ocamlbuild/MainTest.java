/*
 * Runs Start as a separate java process inside a JUnit temporary folder, so each test sees real
 * exit statuses and the merged stdout and stderr text. write lays out sources from path and
 * content pairs, and build launches Start with command-line arguments. start runs any command and
 * records its exit code in status, which the tests read after each call. Built programs are then
 * run from _build to check that they work.
 */
package ocaml.tools.ocamlbuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Builds small OCaml projects through the README's start from the class folder. */
class MainTest {
	@TempDir
	Path dir;
	/**
	 * Overwritten by every start call, so it holds only the exit code of the last process.
	 */
	int status;

	/**
	 * Arguments alternate path and content, so an odd count fails on the last path; parent folders
	 * are created so that nested paths like lib/util.ml can be written.
	 */
	void write(String... files) throws Exception {
		for (int i = 0; i < files.length; i += 2) {
			Path file = dir.resolve(files[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
		}
	}

	String start(List<String> command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		status = process.waitFor();
		return output;
	}

	String build(String... args) throws Exception {
		// The classpath is the folder or jar that Start was loaded from, and java.home selects the
		// JVM that runs the tests.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				Start.class.getName()));
		command.addAll(List.of(args));
		return start(command);
	}

	@Test
	void buildsAProgramWithItsModulesAndTags() throws Exception {
		write("util.mli", "val greet : string -> string\n", "util.ml", "let greet n = \"Hello, \" ^ n\n",
				"main.ml", "let () = print_endline (Util.greet \"world\")\n", "_tags", "<*.ml>: debug\n");
		// util.mli compiles without -g because <*.ml> gives debug only to .ml files; the link
		// lists util.cmo before main.cmo because main uses Util.
		assertEquals("ocamlc -c util.mli\nocamlc -g -c util.ml\nocamlc -g -c main.ml\n"
				+ "ocamlc -o main.byte util.cmo main.cmo\n", build("main.byte"));
		assertEquals("Hello, world\n", start(List.of(dir + "/_build/main.byte")));
		assertTrue(build("main.native").contains("ocamlopt -g -c main.ml\n"));
		assertEquals("Hello, world\n", start(List.of(dir + "/_build/main.native")));
		// Compiled files must stay under _build, with none in the source folder.
		try (var files = Files.list(dir)) {
			assertFalse(files.anyMatch(f -> f.toString().matches(".*\\.cm[iox]")));
		}
	}

	@Test
	void findsModulesInIncludeFoldersAndTargetFolders() throws Exception {
		write("lib/util.ml", "let n = 42\n", "main.ml", "let () = print_int Util.n\n",
				"src/helper.ml", "let s = \"app\"\n", "src/app.ml", "let () = print_string Helper.s\n");
		// -verbose 2 adds the candidate and tag lines checked below. -I lib lets main.ml find Util
		// in lib, while src/app.ml finds Helper beside it without any flag.
		String output = build("-verbose", "2", "-I", "lib", "main.byte", "src/app.byte");
		assertEquals(0, status, output);
		assertTrue(output.contains("Candidates for main.byte: [main.ml; lib/main.ml]\n"), output);
		assertTrue(output.contains("Tags of ocamlc -I lib -c lib/util.ml: byte, compile, extension:ml, "
				+ "file:lib/util.ml, ocaml\nocamlc -I lib -c lib/util.ml\n"), output);
		assertEquals("42", start(List.of(dir + "/_build/main.byte")));
		assertEquals("app", start(List.of(dir + "/_build/src/app.byte")));
	}

	@Test
	void failuresEndWithAMessageAndANonZeroStatus() throws Exception {
		write("a.ml", "let x = B.y\n", "b.ml", "let y = A.x\n", "c.ml", "let x : int = \"s\"\n");
		// Each pair is an argument and text its output must contain: no source, an unknown target
		// kind, a compiler type error, the A-B cycle, an unknown option, and -I with no value.
		String[][] cases = { { "nothing.byte", "Error: no source for nothing.byte" },
				{ "c.exe", "Error: don't know how to build c.exe" },
				{ "c.cmo", "Error: This expression has type string" },
				{ "a.byte", "Error: module cycle: A -> B -> A" }, { "-x", "unknown option -x\nUsage:" },
				{ "-I", "-I needs a value\nUsage:" } };
		for (String[] c : cases) {
			String output = build(c[0]);
			assertTrue(output.contains(c[1]) && status != 0, output);
		}
		// A pattern with no colon and no tags makes _tags invalid, and the error names the file
		// and line.
		write("_tags", "<c.ml>\n");
		assertTrue(build("c.cmo").contains("Error: File \"_tags\", line 1:") && status != 0);
	}
}
