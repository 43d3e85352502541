/*
 * Builds the tag-set module. entry registers a 28-slot global named Ocamlbuild_pack__Tags. Its
 * slots 1 to 23 are copied from a set structure, and later slots hold closures for matching,
 * building a set from a list, printing, and four add/remove helpers. The set-based static methods
 * look their operations up in that registered global, so entry must run before any of them is
 * called. The static initializer resolves the eight handle fields once through link, and the
 * closures made in entry and print wrap those handles.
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
import ocaml.stdlib.Set;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Tags implements OCamlJavaModule {
	/**
	 * Null until entry replaces it with the 28-slot block registered under Ocamlbuild_pack__Tags.
	 */
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	/**
	 * Slot 0 is the separator printed between tags, slot 1 opens a Format box with indent 0, and
	 * slot 2 closes it; print and fun_1173 read them by index.
	 */
	public static Value createConstants() {
		return Value.createBlock(0, Value.createString(",@ "), Value.createString("@[<0>"), Value.createString("@]"));
	}

	public static final MethodHandle fun_1173;

	/**
	 * Set.fold callback used by print: tag is the element, first is the accumulator, and env slot
	 * 3 holds the formatter. Returning ZERO makes every later call see a zero accumulator. For a
	 * set of a, b and c folded from ONE, the first element visited is printed alone and returns
	 * ZERO, and each of the other two is preceded by the separator.
	 */
	public static Value fun_1173(Value tag, Value first, Value env)
			throws Fail.Exception, Fatal.Exception {
		try {
			// every tag but the first is preceded by a separator
			if ((int) first.asLong() == 0) {
				NativeApply.apply(Format.fprintf_1663(env.get3()), CONSTANTS.get0());
			}
			Format.pp_print_string_1264(env.get3(), tag);
			return Value.ZERO;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static final MethodHandle does_match_1115;

	/**
	 * True when every element of wanted is also in tags, since Set.subset tests its first argument
	 * against its second, so an empty wanted matches any tags. Slot 11 of the registered global,
	 * copied from the set structure in entry, is passed through as the set operation's extra
	 * argument.
	 */
	public static Value does_match_1115(Value tags, Value wanted)
			throws Fail.Exception, Fatal.Exception {
		return Set.subset_1228(wanted, tags, AbstractNativeRunner.getGlobal(
				"Ocamlbuild_pack__Tags").get(11));
	}

	public static final MethodHandle of_list_1144;

	/**
	 * Folds from the right over list with slot 3 of the registered global as the step, the same
	 * value the add helpers pass to Set.add_1073, starting from ZERO as the empty set. An empty
	 * list yields ZERO, and repeated tags end up as one element.
	 */
	public static Value of_list_1144(Value list) throws Fail.Exception, Fatal.Exception {
		return List.fold_right_1079(AbstractNativeRunner.getGlobal(
				"Ocamlbuild_pack__Tags").get3(), list, Value.ZERO);
	}

	public static final MethodHandle print_1146;

	/**
	 * Opens a box, folds fun_1173 over the set, then closes the box. The close runs only if the
	 * fold returns normally; any failure propagates through rethrow.
	 */
	public static Value print_1146(Value formatter, Value tags) throws Fail.Exception, Fatal.Exception {
		try {
			NativeApply.apply(Format.fprintf_1663(formatter), CONSTANTS.get1());
			// Closure of four slots with arity 2; slot 3 carries the formatter that fun_1173 reads
			// from its env.
			Value printer = Value.createClosure(4).setClosure(fun_1173, 2);
			printer.set3(formatter);
			// ONE marks the first element so no separator precedes it; the fold's result is
			// discarded.
			Set.fold_1244(printer, tags, Value.ONE);
			return NativeApply.apply(Format.fprintf_1663(formatter),
					CONSTANTS.get2());
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static final MethodHandle ____1160;

	/**
	 * maybeTag is an option. Zero is the empty case and returns tags unchanged; otherwise its
	 * field 0 is removed through Set.remove_1154 with slot 5 of the registered global.
	 */
	public static Value ____1160(Value tags, Value maybeTag)
			throws Fail.Exception, Fatal.Exception {
		return (int) maybeTag.asLong() != 0
				? Set.remove_1154(maybeTag.get0(), tags, AbstractNativeRunner
						.getGlobal("Ocamlbuild_pack__Tags").get5())
				: tags;
	}

	public static final MethodHandle ____1157;

	/**
	 * Same option handling as ____1160, but field 0 is added with slot 3, and an empty option
	 * returns tags as given.
	 */
	public static Value ____1157(Value tags, Value maybeTag)
			throws Fail.Exception, Fatal.Exception {
		return (int) maybeTag.asLong() != 0
				? Set.add_1073(maybeTag.get0(), tags, AbstractNativeRunner.getGlobal(
						"Ocamlbuild_pack__Tags").get3())
				: tags;
	}

	public static final MethodHandle ___1154;

	/**
	 * Counterpart of ____1160 without the option wrapper: always removes tag using slot 5.
	 */
	public static Value ___1154(Value tags, Value tag)
			throws Fail.Exception, Fatal.Exception {
		return Set.remove_1154(tag, tags, AbstractNativeRunner.getGlobal(
				"Ocamlbuild_pack__Tags").get5());
	}

	public static final MethodHandle ___1151;

	/**
	 * Counterpart of ____1157 without the option wrapper: adds tag through Set.add_1073 with slot
	 * 3.
	 */
	public static Value ___1151(Value tags, Value tag) throws Fail.Exception, Fatal.Exception {
		return Set.add_1073(tag, tags, AbstractNativeRunner.getGlobal(
				"Ocamlbuild_pack__Tags").get3());
	}

	/**
	 * Must run before the set-based static methods, which fetch their operations by name from the
	 * global created here. Slot 0 is ZERO, slots 1 to 23 are copied one by one from the set
	 * structure, slots 24 to 26 hold of_list, print and does_match, and slot 27 holds a block of
	 * the four add/remove closures in that order.
	 */
	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Tags", 28);
		// Set structure built from a block holding slot 22 of the String module's globals; slots 1
		// to 23 of the new global are taken from it.
		Value stringSet = Set.fun_1855(Value.createBlock(0,
				ocaml.stdlib.String.GLOBALS.get(22)));
		GLOBALS.set0(Value.ZERO);
		GLOBALS.set1(stringSet.get1());
		GLOBALS.set2(stringSet.get2());
		GLOBALS.set3(stringSet.get3());
		GLOBALS.set4(stringSet.get4());
		GLOBALS.set5(stringSet.get5());
		GLOBALS.set6(stringSet.get6());
		GLOBALS.set7(stringSet.get7());
		GLOBALS.set(8, stringSet.get(8));
		GLOBALS.set(9, stringSet.get(9));
		GLOBALS.set(10, stringSet.get(10));
		GLOBALS.set(11, stringSet.get(11));
		GLOBALS.set(12, stringSet.get(12));
		GLOBALS.set(13, stringSet.get(13));
		GLOBALS.set(14, stringSet.get(14));
		GLOBALS.set(15, stringSet.get(15));
		GLOBALS.set(16, stringSet.get(16));
		GLOBALS.set(17, stringSet.get(17));
		GLOBALS.set(18, stringSet.get(18));
		GLOBALS.set(19, stringSet.get(19));
		GLOBALS.set(20, stringSet.get(20));
		GLOBALS.set(21, stringSet.get(21));
		GLOBALS.set(22, stringSet.get(22));
		GLOBALS.set(23, stringSet.get(23));
		// Arity 2 lets callers pass both arguments at once; of_list on the next line is created
		// with the one-argument form.
		GLOBALS.set(26, Value.createClosure(does_match_1115, 2));
		GLOBALS.set(24, Value.createClosure(of_list_1144));
		GLOBALS.set(25, Value.createClosure(print_1146, 2));
		GLOBALS.set(27, Value.createBlock(0, Value.createClosure(___1151,
				2), Value.createClosure(___1154, 2), Value
				.createClosure(____1157, 2), Value.createClosure(
				____1160, 2)));
		return Value.ZERO;
	}

	/**
	 * Holds the outcome of resolving one method handle, either the handle or the LinkageError met
	 * while resolving it, so a failed lookup is reported the same way on every later request.
	 */
	private static final class Linkage {

		/**
		 * One cell per handle field, 0 to 7, indexed as in the static initializer.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
				8);

		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first outcome stored for a cell is kept; a later keep for the same index gets
		 * that first outcome back and drops its own.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * Throws the recorded error instead of returning null for a failed lookup.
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
		 * An existing LinkageError cause is returned as is. Otherwise access, missing-method and
		 * missing-field failures each get their own error type, anything else becomes
		 * IncompatibleClassChangeError, and the cause, or the exception itself when there is none,
		 * is attached as cause.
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
	 * Throws t unchanged, checked or not, without declaring it. It never returns; the
	 * RuntimeException return type only lets callers write throw rethrow(e).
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
						Tags.class, name, type), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(cell, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(cell, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	static {

		// Static initializers run in textual order, so CONSTANTS is already built here, and
		// GLOBALS stays null until entry runs. A failed link call throws and stops the class from
		// initializing.
		GLOBALS = null;
		// Each MethodType must match its method's Java signature exactly, or findStatic fails and
		// that error surfaces here.
		fun_1173 = link(0, "fun_1173",
				MethodType.methodType(Value.class, Value.class,
						Value.class, Value.class));
		does_match_1115 = link(1, "does_match_1115",
				MethodType.methodType(Value.class, Value.class,
						Value.class));
		of_list_1144 = link(2, "of_list_1144",
				MethodType.methodType(Value.class, Value.class));
		print_1146 = link(3, "print_1146",
				MethodType.methodType(Value.class, Value.class,
						Value.class));
		____1160 = link(4, "____1160",
				MethodType.methodType(Value.class, Value.class,
						Value.class));
		____1157 = link(5, "____1157",
				MethodType.methodType(Value.class, Value.class,
						Value.class));
		___1154 = link(6, "___1154",
				MethodType.methodType(Value.class, Value.class,
						Value.class));
		___1151 = link(7, "___1151",
				MethodType.methodType(Value.class, Value.class,
						Value.class));
	}
}
