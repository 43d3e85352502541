package ocaml.tools.ocamlbuild;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;

import ocaml.stdlib.Format;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

/**
 * Runtime form of the display module. A display is a block: 0 the mode (`Classic or
 * `Sophisticated), 1 the level, 2 the log channel option, 3 the output channel, 4 the status line's
 * state option, Some only in the `Sophisticated mode. The state is a block: 0 the output channel,
 * 1 the start time in milliseconds, 2 the number of commands run, 3 the last target, 4 the width
 * of the status line on screen (0 when none is shown).
 */
@CompiledModule
public final class Display implements OCamlJavaModule {
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	public static Value createConstants() {
		// Field 0 is the status line, 1 and 2 the closing lines of success and failure, all for
		// String.format.
		return Value.createBlock(0, Value.createString("[%s] %d commands run, last: %s"), Value
				.createString("Build succeeded: %d commands in %s."), Value
				.createString("Build failed after %d commands in %s."));
	}

	// `Error, the outcome of a failed build that finish_1697 is given: the hash of its name.
	public static final Value ERROR = Value.createLong(106380200);

	public static final MethodHandle print_1760 = My_std.link(Display.class, "print_1760", 2);
	public static final MethodHandle ignore_1764 = My_std.link(Display.class, "ignore_1764", 1);

	public static Value create_1630(Value unused1, Value mode, Value unused3, Value unused4,
			Value logFile, Value level, Value unit) throws Fail.Exception, Fatal.Exception {
		Value out = Value.createCustom(System.out);
		Value modeValue = (int) mode.asLong() != 0 ? mode.get0() : Log.CLASSIC;
		Value log = Value.ZERO;
		if ((int) logFile.asLong() != 0) {
			try {
				log = Value.createBlock(0, Value.createCustom(new PrintStream(logFile.get0().asString())));
			} catch (FileNotFoundException e) {
				throw new Fail.Exception(Value.createString(e.getMessage()));
			}
		}
		Value state = modeValue.asLong() != Log.SOPHISTICATED.asLong() ? Value.ZERO
				: Value.createBlock(0, Value.createBlock(0, out, Value.createLong(System
						.currentTimeMillis()), Value.ZERO, Value.createString(""), Value.ZERO));
		return Value.createBlock(0, modeValue, (int) level.asLong() != 0 ? level.get0() : Value.ONE,
				log, out, state);
	}

	private static PrintStream channel(Value custom) {
		return (PrintStream) custom.asCustom();
	}

	/** Takes the status line off the screen; gives true when one was shown. */
	private static boolean clear(Value display) {
		Value state = display.get4();
		if ((int) state.asLong() == 0 || state.get0().get4().asLong() == 0) {
			return false;
		}
		state = state.get0();
		channel(state.get0()).print("\r" + " ".repeat((int) state.get4().asLong()) + "\r");
		state.set4(Value.ZERO);
		return true;
	}

	private static String elapsed(Value state) {
		long seconds = (System.currentTimeMillis() - state.get1().asLong()) / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** Redraws the status line in place. */
	public static Value update_sophisticated_1715(Value state) {
		String line = String.format(CONSTANTS.get0().asString(), elapsed(state), state.get2().asLong(),
				state.get3().asString());
		PrintStream out = channel(state.get0());
		int width = (int) state.get4().asLong();
		out.print("\r" + line + " ".repeat(Math.max(0, width - line.length())));
		out.flush();
		state.set4(Value.createLong(Math.max(width, line.length())));
		return Value.UNIT;
	}

	/** Puts the status line back when clear took it off. */
	private static void restore(Value display, boolean shown) {
		if (shown) {
			update_sophisticated_1715(display.get4().get0());
		}
	}

	/**
	 * Body of the closures built by dprintf_1742: prints the message on the display kept in env
	 * slot 2 and on its log, taking the status line off the screen around it.
	 */
	public static Value print_1760(Value message, Value env) {
		Value display = env.get2();
		boolean shown = clear(display);
		channel(display.get3()).print(message.asString());
		channel(display.get3()).flush();
		if ((int) display.get2().asLong() != 0) {
			channel(display.get2().get0()).print(message.asString());
		}
		restore(display, shown);
		return Value.UNIT;
	}

	public static Value ignore_1764(Value message) {
		return Value.UNIT;
	}

	/**
	 * Prints the format's message when level (an option) is at most the display's level, and takes
	 * its arguments either way.
	 */
	public static Value dprintf_1742(Value level, Value display, Value format)
			throws Fail.Exception, Fatal.Exception {
		long wanted = (int) level.asLong() != 0 ? level.get0().asLong() : 1;
		Value k = Value.createClosure(ignore_1764);
		if (wanted <= display.get1().asLong()) {
			k = Value.createClosure(3).setClosure(print_1760);
			k.set2(display);
		}
		return Format.kasprintf_1690(k, format);
	}

	/** Calls action, a function from unit that prints, with the status line off the screen. */
	public static Value display_1692(Value display, Value action) throws Fail.Exception, Fatal.Exception {
		boolean shown = clear(display);
		NativeApply.apply(action, Value.UNIT);
		restore(display, shown);
		return Value.UNIT;
	}

	/**
	 * Reports a command before it runs: a line in the `Classic mode, the status line in the
	 * `Sophisticated one, and the command in the log. The first option and the tags are not shown.
	 */
	public static Value event_1732(Value display, Value unused, Value command, Value target, Value tags) {
		Value state = display.get4();
		if ((int) state.asLong() != 0) {
			state = state.get0();
			state.set2(Value.createLong(state.get2().asLong() + 1));
			state.set3(target);
			update_sophisticated_1715(state);
		} else {
			channel(display.get3()).println(command.asString());
		}
		if ((int) display.get2().asLong() != 0) {
			channel(display.get2().get0()).println(command.asString());
		}
		return Value.UNIT;
	}

	/**
	 * Ends the display: in the `Sophisticated mode the status line gives way to a closing line that
	 * says whether the build failed (Some `Error in how) and how many commands ran. Closes the log.
	 */
	public static Value finish_1697(Value how, Value display) {
		Value state = display.get4();
		if ((int) state.asLong() != 0) {
			clear(display);
			state = state.get0();
			boolean failed = (int) how.asLong() != 0 && how.get0().asLong() == ERROR.asLong();
			channel(display.get3()).println(String.format((failed ? CONSTANTS.get2() : CONSTANTS.get1())
					.asString(), state.get2().asLong(), elapsed(state)));
		}
		if ((int) display.get2().asLong() != 0) {
			channel(display.get2().get0()).close();
		}
		return Value.UNIT;
	}

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Display", 0L);
		return Value.ZERO;
	}
}
