package ocaml.tools.ocamlbuild;

import ocaml.stdlib.Sys;

import org.ocamljava.runtime.kernel.Fail;

/**
 * The start: hands the command line to Sys, runs each module's entry() in the order they need,
 * then Ocamlbuild's, which builds. The status is 0 when the build succeeds.
 */
public final class Start {
	public static void main(String[] args) {
		try {
			Sys.entry(args);
			My_std.entry();
			My_unix.entry();
			Pathname.entry();
			Tags.entry();
			Configuration.entry();
			Log.entry();
			Display.entry();
			Tools.entry();
			Ocamlbuild_unix_plugin.entry();
			Main.entry();
			Ocamlbuild.entry();
		} catch (Fail.Exception e) {
			// already reported
			System.exit(1);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(2);
		}
	}
}
