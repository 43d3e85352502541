/*
 * Path and tag helpers registered as a 4-slot global named Ocamlbuild_pack__Tools. Slot 0 derives
 * a tag set for a path, slot 1 expands a path string into candidate paths, slot 2 wraps a list
 * printer taken from the My_std global, and slot 3 prints an option value. tags_of_pathname adds
 * to Configuration's tags for the path using slot 3 of the Ocamlbuild_pack__Tags global, so that
 * global must be registered before it runs. path_and_context_of_string reads several slots of the
 * Pathname global and may record a context through Pathname.define_context_1732.
 */
package ocaml.tools.ocamlbuild;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ocaml.stdlib.Format;
import ocaml.stdlib.List;
import ocaml.stdlib.Pervasives;
import ocaml.stdlib.Set;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.primitives.stdlib.Str;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Tools implements OCamlJavaModule {
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	/**
	 * Slots 0 and 1 are the tag prefixes used by tags_of_pathname; slots 2 and 3 are the two
	 * outputs of opt_print.
	 */
	public static Value createConstants() {
		return Value.createBlock(0, Value.createString("extension:"), Value.createString("file:"), Value
				.createString("@[<2>Some@ %a@]"), Value.createString("None"));
	}

	public static final MethodHandle fun_1619;

	/**
	 * Map callback for path_and_context_of_string: env slot 2 holds the base captured there, and
	 * each include dir is joined with it by My_std.filename_concat_1600.
	 */
	public static Value fun_1619(Value dir, Value env)
			throws Fail.Exception, Fatal.Exception {
		return My_std.filename_concat_1600(dir, env.get2());
	}

	public static final MethodHandle fun_1609;

	/**
	 * Body of the two-argument closure set up in entry; env slot 3 holds the list printer, which
	 * is passed first to My_std.print_1300, followed by both arguments in order.
	 */
	public static Value fun_1609(Value first, Value second, Value env)
			throws Fail.Exception, Fatal.Exception {
		return My_std.print_1300(env.get3(), first, second);
	}

	public static final MethodHandle tags_of_pathname_1592;

	/**
	 * Starts from Configuration's tags for path, adds a tag made from the file: prefix and the
	 * path, then one made from the extension: prefix and Pathname's extension of path. Both adds
	 * use slot 3 of the Tags global, so a tag already present is not duplicated.
	 */
	public static Value tags_of_pathname_1592(Value path) throws Fail.Exception, Fatal.Exception {
		return Set
				.add_1073(
						Pervasives.__1102(CONSTANTS.get0(), Pathname.get_extension_1661(path)),
						Set.add_1073(
								Pervasives.__1102(CONSTANTS.get1(), path),
								Configuration.tags_of_filename_1643(path),
								AbstractNativeRunner.getGlobal(
										"Ocamlbuild_pack__Tags").get3()),
						AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Tags")
								.get3());
	}

	public static final MethodHandle opt_print_1594;

	/**
	 * option is zero for the empty case, which prints None. Otherwise its field 0 is handed to
	 * printer through the %a directive inside a box of indent 2, so a present value x prints Some,
	 * a break hint, then printer's output for x.
	 */
	public static Value opt_print_1594(Value printer, Value formatter, Value option)
			throws Fail.Exception, Fatal.Exception {
		try {
			return (int) option.asLong() != 0
					? NativeApply.apply(Format.fprintf_1663(formatter),
							CONSTANTS.get2(), printer, option.get0())
					: Format.pp_print_string_1264(formatter, CONSTANTS.get3());
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static final MethodHandle path_and_context_of_string_1598;

	/**
	 * Returns a list of candidate paths. When slot 33 of the Pathname global holds for path, slots
	 * 14 and 15 split it into base and dir. A dir unequal to slot 10 gets a context of itself
	 * alone and yields the single path; a dir equal to slot 10 yields each include dir of dir
	 * joined with base. When slot 33 does not hold, the result is path alone.
	 */
	public static Value path_and_context_of_string_1598(Value path)
			throws Fail.Exception, Fatal.Exception {
		try {
			Value result;
			if ((int) NativeApply.apply(AbstractNativeRunner.getGlobal(
					"Ocamlbuild_pack__Pathname").get(33), path).asLong() != 0) {
				Value base = NativeApply.apply(AbstractNativeRunner
						.getGlobal("Ocamlbuild_pack__Pathname").get(14),
						path);
				Value dir = NativeApply.apply(AbstractNativeRunner
						.getGlobal("Ocamlbuild_pack__Pathname").get(15),
						path);
				if ((int) Str
						.caml_string_notequal(
								dir,
								AbstractNativeRunner.getGlobal(
										"Ocamlbuild_pack__Pathname").get(
										10)).asLong() != 0) {
					// Records the one-element list holding dir as dir's context, and does so on
					// every call that reaches this branch.
					Pathname.define_context_1732(dir, Value.createBlock(0, dir,
							Value.ZERO));
					result = Value.createBlock(0, path, Value.ZERO);
				} else {
					Value includeDirs = Pathname.include_dirs_of_1729(dir);
					// Closure of three slots whose slot 2 carries base into fun_1619.
					Value concat = Value.createClosure(3)
							.setClosure(fun_1619);
					concat.set2(base);
					// An empty include-dir list gives an empty result.
					result = List.map_1040(concat, includeDirs);
				}
			} else {
				result = Value.createBlock(0, path, Value.ZERO);
			}
			return result;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Reads slot 10 of the My_std global, so that module must be registered first; slot 2 gets a
	 * closure over field 0 of that slot.
	 */
	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Tools", 4);
		Value listPrinter = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__My_std")
				.get(10).get0();
		Value printer = Value.createClosure(4).setClosure(fun_1609, 2);
		printer.set3(listPrinter);
		GLOBALS.set2(printer);
		GLOBALS.set0(Value.createClosure(tags_of_pathname_1592));
		GLOBALS.set3(Value.createClosure(opt_print_1594, 3));
		GLOBALS.set1(Value.createClosure(path_and_context_of_string_1598));
		return Value.ZERO;
	}

	/**
	 * Cached outcome of resolving one handle, either the handle or a LinkageError, shared by all
	 * link calls for the same cell.
	 */
	private static final class Linkage {

		/**
		 * Five cells, one per handle field, indexed as in the static initializer.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
				5);

		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first outcome stored for a cell; a caller that loses the
		 * race gets the winner back.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A recorded error is thrown again on every request.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle bootstrap,
				final Object... arguments) {
			try {
				final Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type()
						.equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(final MethodHandle bootstrap,
				final Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * An existing LinkageError cause wins. Otherwise access, missing-method and missing-field
		 * failures get their own error type and anything else becomes
		 * IncompatibleClassChangeError, with the cause, or the exception itself, kept as cause.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception
					.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(exception.getCause() == null ? exception : exception
					.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t)
				throws T {
			throw (T) t;
		}
	}

	/**
	 * Throws t as is without declaring it. It never returns; the return type only lets callers
	 * write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	// Resolves a static method of this class once per cell; a linkage failure is kept and rethrown.
	private static MethodHandle link(int cell, String name, MethodType type) {
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(
						Tools.class, name, type), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(cell, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(cell, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	static {

		// Handles are resolved during class initialization, after CONSTANTS is built. A failed
		// lookup throws here and stops the class from initializing, and each MethodType must match
		// its method's signature exactly.
		GLOBALS = null;
		fun_1619 = link(0, "fun_1619",
				MethodType.methodType(Value.class, Value.class,
						Value.class));
		fun_1609 = link(1, "fun_1609",
				MethodType.methodType(Value.class, Value.class,
						Value.class, Value.class));
		tags_of_pathname_1592 = link(2, "tags_of_pathname_1592",
				MethodType.methodType(Value.class, Value.class));
		opt_print_1594 = link(3, "opt_print_1594",
				MethodType.methodType(Value.class, Value.class,
						Value.class, Value.class));
		path_and_context_of_string_1598 = link(4, "path_and_context_of_string_1598",
				MethodType.methodType(Value.class, Value.class));
	}
}
