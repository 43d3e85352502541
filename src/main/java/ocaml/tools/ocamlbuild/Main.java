package ocaml.tools.ocamlbuild;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ocaml.stdlib.Sys;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

/**
 * Runtime form of the main module: main_1638 reads the command line from Sys and builds each
 * target in _build/ with the OCaml compiler. Slot 0 of the global is the flag table: a list of
 * (tags, flag) pairs, the flag going to every command whose tags include the pair's.
 */
@CompiledModule
public final class Main implements OCamlJavaModule {
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	public static Value createConstants() {
		// Field 0 is the usage, 1 the message of a failed build, 2 and 3 the level 2 messages on
		// candidates and tags, 4 the build folder.
		return Value.createBlock(0, Value.createString(
				"Usage: [-verbose N] [-classic-display] [-log FILE] [-I DIR]... TARGET..."
						+ "\n  TARGET is NAME.byte, NAME.native, NAME.cmo or NAME.cmx"),
				Value.createString("Error: %s"), Value.createString("Candidates for %s: %a"),
				Value.createString("Tags of %s: %a"), Value.createString("_build"));
	}

	public static final MethodHandle show_1706 = My_std.link(Main.class, "show_1706", 2);

	/** Log.display's action: prints the output kept in env slot 2. */
	public static Value show_1706(Value unit, Value env) {
		System.out.print(env.get2().asString());
		System.out.flush();
		return Value.UNIT;
	}

	static Value list_1702(String... items) {
		Value list = Value.ZERO;
		for (int i = items.length - 1; i >= 0; i--) {
			list = Value.createBlock(0, Value.createString(items[i]), list);
		}
		return list;
	}

	private static Fail.Exception failure_1704(String message) {
		return new Fail.Exception(Value.createString(message));
	}

	/**
	 * Runs command in folder, calling Log.update each second while it runs. Its output is shown
	 * through Log.display when show is set or the command fails, and returned.
	 */
	private static String run_1710(List<String> command, File folder, boolean show)
			throws Fail.Exception, Fatal.Exception {
		String line = String.join(" ", command);
		try {
			File output = File.createTempFile("command", ".out");
			try {
				Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
						.redirectOutput(output).start();
				while (!process.waitFor(1, TimeUnit.SECONDS)) {
					Log.update_1100(Value.UNIT);
				}
				String text = Files.readString(output.toPath());
				if (!text.isEmpty() && (show || process.exitValue() != 0)) {
					Value action = Value.createClosure(3).setClosure(show_1706);
					action.set2(Value.createString(text));
					Log.display_1104(action);
				}
				if (process.exitValue() != 0) {
					throw failure_1704("command failed with exit code " + process.exitValue() + ": " + line);
				}
				return text;
			} finally {
				output.delete();
			}
		} catch (IOException | InterruptedException e) {
			throw failure_1704("cannot run " + line + ": " + e.getMessage());
		}
	}

	/** The modules that file (and its .mli, when there is one) names, from ocamldep -modules. */
	private static List<String> modules_1714(String file) throws Fail.Exception, Fatal.Exception {
		List<String> command = new ArrayList<>(List.of("ocamldep", "-modules", file));
		if (new File(file + "i").exists()) {
			command.add(file + "i");
		}
		List<String> modules = new ArrayList<>();
		for (String line : run_1710(command, null, false).split("\n")) {
			for (String module : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) {
				if (!module.isEmpty() && !modules.contains(module)) {
					modules.add(module);
				}
			}
		}
		return modules;
	}

	private static String module_1718(String file) {
		String base = Pathname.basename_1650(Value.createString(file)).asString();
		return Character.toUpperCase(base.charAt(0)) + base.substring(1, base.length() - 3);
	}

	/**
	 * Puts file's dependencies, then file, at the end of order. A module is looked up as its .ml in
	 * the include folders of the folder of the file that names it; one found nowhere is a
	 * library's. stack holds the files being visited, to find a cycle.
	 */
	private static void visit_1722(String file, List<String> order, List<String> stack)
			throws Fail.Exception, Fatal.Exception {
		if (order.contains(file)) {
			return;
		}
		if (stack.contains(file)) {
			StringBuilder cycle = new StringBuilder("module cycle:");
			for (String member : stack.subList(stack.indexOf(file), stack.size())) {
				cycle.append(' ').append(module_1718(member)).append(" ->");
			}
			throw failure_1704(cycle.append(' ').append(module_1718(file)).toString());
		}
		stack.add(file);
		Value dirs = Pathname.include_dirs_of_1729(Pathname.dirname_1654(Value.createString(file)));
		for (String module : modules_1714(file)) {
			Value name = Value.createString(Character.toLowerCase(module.charAt(0)) + module.substring(1)
					+ ".ml");
			for (Value dir = dirs; (int) dir.asLong() != 0; dir = dir.get1()) {
				String candidate = My_std.filename_concat_1600(dir.get0(), name).asString();
				if (new File(candidate).exists()) {
					visit_1722(candidate, order, stack);
					break;
				}
			}
		}
		stack.remove(stack.size() - 1);
		order.add(file);
	}

	/** Tags the command on file, reports it through Log and runs it in the build folder. */
	private static void command_1726(List<String> command, String file, String phase,
			boolean nativeCode, String target) throws Fail.Exception, Fatal.Exception {
		Value tags = Tools.tags_of_pathname_1592(Value.createString(file));
		for (String tag : new String[] { "ocaml", phase, nativeCode ? "native" : "byte" }) {
			tags = Tags.___1151(tags, Value.createString(tag));
		}
		int at = 1;
		for (Value flags = GLOBALS.get0(); (int) flags.asLong() != 0; flags = flags.get1()) {
			if ((int) Tags.does_match_1115(tags, flags.get0().get0()).asLong() != 0) {
				command.add(at++, flags.get0().get1().asString());
			}
		}
		Value line = Value.createString(String.join(" ", command));
		NativeApply.apply(Log.dprintf_1095(Value.createLong(2), CONSTANTS.get3()), line,
				Tags.GLOBALS.get(25), tags);
		NativeApply.apply(Log.event_1101(Value.ZERO, line), Value.createString(target), tags);
		run_1710(command, new File(CONSTANTS.get4().asString()), true);
	}

	/** Builds one target: NAME.byte or NAME.native (a program), NAME.cmo or NAME.cmx (a module). */
	public static Value build_1730(Value target) throws Fail.Exception, Fatal.Exception {
		String name = target.asString();
		String kind = Pathname.get_extension_1661(target).asString();
		if (!List.of("byte", "native", "cmo", "cmx").contains(kind)) {
			throw failure_1704("don't know how to build " + name + ": a target ends in .byte, .native, .cmo or .cmx");
		}
		boolean nativeCode = kind.equals("native") || kind.equals("cmx");
		String stem = name.substring(0, name.length() - kind.length() - 1);
		Value candidates = Tools.path_and_context_of_string_1598(Value.createString(stem + ".ml"));
		NativeApply.apply(Log.dprintf_1095(Value.createLong(2), CONSTANTS.get2()), target,
				Tools.GLOBALS.get2(), candidates);
		String source = null;
		for (Value c = candidates; source == null && (int) c.asLong() != 0; c = c.get1()) {
			source = new File(c.get0().asString()).exists() ? c.get0().asString() : null;
		}
		if (source == null) {
			throw failure_1704("no source for " + name + ": " + stem + ".ml is nowhere");
		}
		List<String> order = new ArrayList<>();
		visit_1722(source, order, new ArrayList<>());
		// an -I for each folder in play; the sources copied under their own paths
		List<String> includes = new ArrayList<>();
		try {
			for (String file : order) {
				String dir = Pathname.dirname_1654(Value.createString(file)).asString();
				if (!dir.equals(".") && !includes.contains(dir)) {
					includes.add("-I");
					includes.add(dir);
				}
				for (String copy : new File(file + "i").exists() ? new String[] { file, file + "i" }
						: new String[] { file }) {
					Path to = Path.of(CONSTANTS.get4().asString(), copy);
					Files.createDirectories(to.getParent());
					Files.copy(Path.of(copy), to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw failure_1704("cannot copy the sources to _build: " + e);
		}
		String compiler = nativeCode ? "ocamlopt" : "ocamlc";
		List<String> objects = new ArrayList<>();
		for (String file : order) {
			String base = file.substring(0, file.length() - 3);
			if (new File(file + "i").exists()) {
				command_1726(command_1738(compiler, includes, "-c", file + "i"), file + "i", "compile",
						nativeCode, base + ".cmi");
			}
			String object = base + (nativeCode ? ".cmx" : ".cmo");
			command_1726(command_1738(compiler, includes, "-c", file), file, "compile", nativeCode, object);
			objects.add(object);
		}
		if (kind.equals("byte") || kind.equals("native")) {
			List<String> link = command_1738(compiler, includes, "-o", name);
			link.addAll(objects);
			command_1726(link, name, "link", nativeCode, name);
		}
		return Value.UNIT;
	}

	private static List<String> command_1738(String compiler, List<String> includes,
			String... rest) {
		List<String> command = new ArrayList<>(List.of(compiler));
		command.addAll(includes);
		command.addAll(List.of(rest));
		return command;
	}

	public static Value main_1638(Value unit) throws Fail.Exception, Fatal.Exception {
		Value log = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log");
		Value logFile = Value.ZERO;
		List<Value> targets = new ArrayList<>();
		List<String> includes = new ArrayList<>();
		for (Value args = Sys.GLOBALS.get0().get1(); (int) args.asLong() != 0; args = args.get1()) {
			String arg = args.get0().asString();
			Value next = args.get1();
			String value = (int) next.asLong() != 0 ? next.get0().asString() : null;
			if (arg.equals("-classic-display")) {
				log.get4().set0(Value.ONE);
			} else if (!arg.startsWith("-")) {
				targets.add(args.get0());
			} else if (!arg.equals("-verbose") && !arg.equals("-log") && !arg.equals("-I")) {
				return usage_1742("unknown option " + arg);
			} else if (value == null || arg.equals("-verbose") && !value.matches("\\d+")) {
				return usage_1742(arg + " needs a value");
			} else {
				if (arg.equals("-verbose")) {
					log.get0().set0(Value.createLong(Long.parseLong(value)));
				} else if (arg.equals("-log")) {
					logFile = Value.createBlock(0, next.get0());
				} else {
					includes.add(value);
				}
				args = next;
			}
		}
		if (targets.isEmpty()) {
			return usage_1742("no target");
		}
		AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Pathname").get0().set0(
				list_1702(includes.toArray(new String[0])));
		try {
			Log.init_1090(logFile);
		} catch (Fail.Exception e) {
			// no display yet to report it on
			System.err.println(e.getMessage());
			throw e;
		}
		Fail.Exception failed = null;
		try {
			for (Value target : targets) {
				build_1730(target);
			}
		} catch (Fail.Exception e) {
			failed = e;
			NativeApply.apply(Log.eprintf_1098(CONSTANTS.get1()), e.getValue());
		}
		// Some `Error when the build failed
		Log.finish_1106(failed == null ? Value.ZERO : Value.createBlock(0, Display.ERROR),
				Value.UNIT);
		if (failed != null) {
			throw failed;
		}
		return Value.UNIT;
	}

	private static Value usage_1742(String problem) throws Fail.Exception {
		System.err.println(problem + "\n" + CONSTANTS.get0().asString());
		throw failure_1704(problem);
	}

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Main", 1);
		// debug gives -g to compiling and linking, rectypes gives -rectypes to compiling
		Value table = Value.ZERO;
		for (String[] row : new String[][] { { "-rectypes", "rectypes", "compile" },
				{ "-g", "debug", "link" }, { "-g", "debug", "compile" } }) {
			table = Value.createBlock(0, Value.createBlock(0, Tags.of_list_1144(list_1702("ocaml", row[1],
					row[2])), Value.createString(row[0])), table);
		}
		GLOBALS.set0(table);
		return Value.ZERO;
	}
}
