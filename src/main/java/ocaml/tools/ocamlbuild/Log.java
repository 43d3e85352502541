/*
 * Keeps the build log's shared display state in a 15-slot global block and sends all printing
 * through it. entry() fills that block: slot 0 holds the level, slot 4 a flag, slot 12 a display
 * reference that starts empty, slot 13 a lazy default display, and most other slots hold closures
 * over the methods here. raw_dprintf_1093, update_1100, event_1101 and display_1104 read slot 12
 * and, when it is empty, pass slot 13 to My_std.___1648. init_1090 stores a display bound to a
 * given channel in slot 12 instead. entry() must run before the other methods, because each of
 * them looks the global block up by name; the static block resolves one method handle per entry
 * point through the Linkage cache.
 */
package ocaml.tools.ocamlbuild;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ocaml.stdlib.Pervasives;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Log implements OCamlJavaModule {

    /* static class fields */
    // The display modes `Classic and `Sophisticated: a polymorphic variant is the hash of its name.
    public static final Value CLASSIC = Value.createLong(920812018);
    /**
     * Only init_1090 stores this mode. CLASSIC is the fallback for init_1090 and also the
     * mode of the default display.
     */
    public static final Value SOPHISTICATED = Value.createLong(-369468030);

    /**
     * Set by entry() to the module's global block and null until then; the methods here fetch the
     * block by name instead of reading this field.
     */
    public static Value GLOBALS = null;
    /**
     * Field initializers run in textual order, and createConstants() reads CLASSIC. Moving
     * this line above that field would store null in the constants block.
     */
    private static Value CONSTANTS = createConstants();

    /**
     * Each handle is resolved once in the static block below, and a failed lookup throws a
     * LinkageError out of class initialization.
     */
    public static final MethodHandle fun_1127;
    public static final MethodHandle fun_1145;
    public static final MethodHandle fun_1117;
    public static final MethodHandle ___1087;
    public static final MethodHandle init_1090;
    public static final MethodHandle raw_dprintf_1093;
    public static final MethodHandle dprintf_1095;
    public static final MethodHandle eprintf_1098;
    public static final MethodHandle update_1100;
    public static final MethodHandle event_1101;
    public static final MethodHandle display_1104;
    public static final MethodHandle finish_1106;
    public static final MethodHandle mode_1080;

    /* static code */
    static {
        // Each link method uses its own cell of Linkage.cells, 0 to 12 in this order, so a new
        // handle needs an unused index and a larger array.
        fun_1127 = linkDprintfApply();
        fun_1145 = linkEventApply();
        fun_1117 = linkDefaultDisplay();
        ___1087 = linkForceDisplay();
        init_1090 = linkInit();
        raw_dprintf_1093 = linkRawDprintf();
        dprintf_1095 = linkDprintf();
        eprintf_1098 = linkEprintf();
        update_1100 = linkUpdate();
        event_1101 = linkEvent();
        display_1104 = linkDisplay();
        finish_1106 = linkFinish();
        mode_1080 = linkMode();
    }

    /**
     * Three fields: a block holding CLASSIC, which fun_1117 passes as the mode of the default
     * display, then the prefix and the suffix string that dprintf_1095 places around every format.
     */
    public static Value createConstants() {
        return Value.createBlock(0, Value.createBlock(0, CLASSIC), Value.createString("@[<2>"),
                Value.createString("@]@."));
    }

    /**
     * Body of the one-argument closure built by raw_dprintf_1093. Field 2 holds the level block
     * and field 3 the display captured when that closure was made, so a display stored later by
     * init_1090 is not seen by a printer that already exists.
     */
    public static Value fun_1127(Value format, Value closure)
            throws Fail.Exception, Fatal.Exception {
        Value level = closure.get2();
        Value display = closure.get3();
        return Display.dprintf_1742(level, display, format);
    }

    /**
     * Body of the two-argument closure made by event_1101. Fields 3 to 5 carry the display and the
     * two earlier arguments, and the two new arguments follow them, so Display.event_1732 gets all
     * four event values in call order after the display.
     */
    public static Value fun_1145(Value first, Value second, Value closure)
            throws Fail.Exception, Fatal.Exception {
        Value display = closure.get3();
        Value eventFirst = closure.get4();
        Value eventSecond = closure.get5();
        return Display.event_1732(display, eventFirst, eventSecond, first, second);
    }

    /**
     * Thunk of the lazy block in slot 13. It reads the level when the value is first forced, puts
     * it in a new block and builds a display with the CLASSIC mode block and ZERO for the channel
     * and the other options.
     */
    public static Value fun_1117(Value unit) throws Fail.Exception, Fatal.Exception {
        Value logGlobal = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log");
        Value level = logGlobal.get0().get0();
        return Display.create_1630(Value.ZERO, CONSTANTS.get0(), Value.ZERO, Value.ZERO,
                Value.ZERO, Value.createBlock(0, level), Value.ZERO);
    }

    /**
     * Takes a reference shaped like slot 12: a nonzero field 0 is a block whose first field is the
     * display.
     */
    public static Value ___1087(Value reference) throws Fail.Exception, Fatal.Exception {
        Value current = reference.get0();
        // an empty reference falls back to the lazily created default display
        return (int) current.asLong() != 0 ? current.get0()
                : My_std.___1648(
                        AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(13));
    }

    public static Value init_1090(Value channel) throws Fail.Exception, Fatal.Exception {
        try {
            // The checks below short-circuit. Once one fails, the later ones are not evaluated,
            // including the closure call through the My_unix global, and CLASSIC is used.
            Value displayMode;
            // the second mode is chosen only when all four checks pass
            if ((int) AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get4().get0().asLong() == 0
                    && (int) My_std.___1648(
                            AbstractNativeRunner.getGlobal("Ocamlbuild_pack__My_unix").get0()).asLong() == 0
                    && AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get0().get0().getRawValue() <= 1L
                    && (int) NativeApply.apply(AbstractNativeRunner.getGlobal("Ocamlbuild_pack__My_unix")
                            .get(12).get(8), Value.ZERO).asLong() != 0) {
                displayMode = SOPHISTICATED;
            } else {
                displayMode = CLASSIC;
            }
            // The reference and the level are read only after the mode has been chosen, and the
            // level is copied into a new block, as fun_1117 also does.
            Value displayRef = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(12);
            Value level = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get0().get0();
            Value display = Display.create_1630(Value.ZERO, Value.createBlock(0, displayMode),
                    Value.ZERO, Value.ZERO, channel, Value.createBlock(0, level), Value.ZERO);
            // Wrapping the display in a block makes field 0 nonzero, which is how the readers tell
            // a stored display from the ZERO that entry() placed there. After this store they stop
            // forcing slot 13.
            displayRef.set0(Value.createBlock(0, display));
            return Value.UNIT;
        } catch (Throwable e0) {
            // rethrow passes any Throwable on unchanged, whether checked or not, so the Fail and
            // Fatal exceptions reach the caller as they are.
            throw rethrow(e0);
        }
    }

    /**
     * Returns a printer closure rather than printing. The display is resolved now, and the lazy
     * default is forced if slot 12 is still empty.
     */
    public static Value raw_dprintf_1093(Value level) throws Fail.Exception, Fatal.Exception {
        Value displayRef = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(12);
        Value current = displayRef.get0();
        Value display = (int) current.asLong() != 0 ? current.get0()
                : My_std.___1648(
                        AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(13));
        // The level is boxed in a new block before it is captured, and fun_1127 passes that block
        // to Display.dprintf_1742.
        Value levelBlock = Value.createBlock(0, level);
        // The closure has four fields with values at 2 and 3, and fun_1127 reads exactly those
        // two, so the indices must change together with it.
        Value closure = Value.createClosure(4).setClosure(fun_1127);
        closure.set2(levelBlock);
        closure.set3(display);
        return closure;
    }

    public static Value dprintf_1095(Value level, Value format)
            throws Fail.Exception, Fatal.Exception {
        // Builds prefix, format, suffix and applies the printer from raw_dprintf_1093 to the
        // result.
        try {
            Value prefix = CONSTANTS.get1();
            Value suffix = CONSTANTS.get2();
            // The display is chosen here, before the strings are joined.
            Value printer = raw_dprintf_1093(level);
            // The suffix is joined first and the prefix is then put in front of that result, which
            // leaves the parts in the order prefix, format, suffix.
            Value boxed = Pervasives.___1291(format, suffix);
            boxed = Pervasives.___1291(prefix, boxed);
            return NativeApply.apply(printer, boxed);
        } catch (Throwable e0) {
            throw rethrow(e0);
        }
    }

    /**
     * Fixes the level at Value.MINUS_ONE and goes through dprintf_1095, so the same prefix and
     * suffix are added.
     */
    public static Value eprintf_1098(Value format) throws Fail.Exception, Fatal.Exception {
        return dprintf_1095(Value.MINUS_ONE, format);
    }

    /**
     * Field 4 of the display is an optional state. When it is set, its content goes to
     * Display.update_sophisticated_1715; when it is ZERO, nothing is updated and ZERO is returned.
     * Even with slot 12 empty, this call still forces the default display.
     */
    public static Value update_1100(Value unit) throws Fail.Exception, Fatal.Exception {
        Value displayRef = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(12);
        Value current = displayRef.get0();
        Value display = (int) current.asLong() != 0 ? current.get0()
                : My_std.___1648(
                        AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(13));
        Value state = display.get4();
        return (int) state.asLong() != 0
                ? Display.update_sophisticated_1715(state.get0())
                : Value.ZERO;
    }

    /**
     * Partly applies an event: the display is picked now and the two arguments are stored, which
     * gives a closure of arity 2 whose call reaches fun_1145.
     */
    public static Value event_1101(Value first, Value second)
            throws Fail.Exception, Fatal.Exception {
        Value displayRef = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(12);
        Value current = displayRef.get0();
        Value display = (int) current.asLong() != 0 ? current.get0()
                : My_std.___1648(
                        AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(13));
        // Six fields with values from index 3 on; fun_1145 reads exactly 3, 4 and 5, so these
        // indices must change together with it.
        Value closure = Value.createClosure(6).setClosure(fun_1145, 2);
        closure.set3(display);
        closure.set4(first);
        closure.set5(second);
        return closure;
    }

    /**
     * Passes action on to Display.display_1692 together with the stored display or, if slot 12 is
     * empty, the default one.
     */
    public static Value display_1104(Value action) throws Fail.Exception, Fatal.Exception {
        Value displayRef = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(12);
        Value current = displayRef.get0();
        Value display = (int) current.asLong() != 0 ? current.get0()
                : My_std.___1648(
                        AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(13));
        return Display.display_1692(display, action);
    }

    /**
     * Unlike the other readers, this one never forces the lazy default. With slot 12 empty it
     * returns ZERO, so finishing a log that was never set up creates no display.
     */
    public static Value finish_1106(Value how, Value unit)
            throws Fail.Exception, Fatal.Exception {
        Value current = AbstractNativeRunner.getGlobal("Ocamlbuild_pack__Log").get(12).get0();
        return (int) current.asLong() != 0
                ? Display.finish_1697(how, current.get0())
                : Value.ZERO;
    }

    /**
     * Ignores its argument and always returns Value.ONE; entry() stores a closure over it in slots
     * 10 and 11.
     */
    public static Value mode_1080(Value input) throws Fail.Exception, Fatal.Exception {
        return Value.ONE;
    }

    /**
     * Creates and fills the global block. Slot 13 is only forced when a method is called, so the
     * order of these stores does not matter as long as all of them finish before the first call.
     */
    public static Value entry() throws Fail.Exception, Fatal.Exception {
        Value module = GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Log", 15);
        // Slot 10 takes the closure itself, read back out of the block in slot 11, so both slots
        // refer to the same closure.
        module.set(11, Value.createBlock(0, Value.createClosure(mode_1080)));
        module.set(10, module.get(11).get0());
        // Starting level is ONE. init_1090 only picks its first mode when this level's raw value
        // is at most 1.
        module.set0(Value.createBlock(0, Value.ONE));
        // Flag that init_1090 tests first. It is ZERO here, so that check passes until something
        // stores a nonzero value.
        module.set4(Value.createBlock(0, Value.ZERO));
        // Empty display reference: field 0 stays ZERO until init_1090 stores a block.
        module.set(12, Value.createBlock(0, Value.ZERO));
        // lazy block holding the default display
        module.set(13, Value.createBlock(246, Value.createClosure(fun_1117)));
        // Closure over ___1087, which resolves a reference the same way the readers here resolve
        // slot 12.
        module.set(14, Value.createClosure(___1087));
        module.set6(Value.createClosure(init_1090));
        module.set3(Value.createClosure(raw_dprintf_1093));
        // dprintf, event and finish are given arity 2 to match their two-parameter methods; the
        // other closures take one argument.
        module.set1(Value.createClosure(dprintf_1095, 2));
        module.set2(Value.createClosure(eprintf_1098));
        module.set(9, Value.createClosure(update_1100));
        module.set5(Value.createClosure(event_1101, 2));
        module.set(8, Value.createClosure(display_1104));
        module.set7(Value.createClosure(finish_1106, 2));
        return Value.ZERO;
    }

    /**
     * Throws e as it is, through an unchecked cast to T, so a checked exception leaves the caller
     * neither declared nor wrapped. The RuntimeException return type only lets calls be written
     * after throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
        throw (T) e;
    }

    // Resolves and caches the handle of fun_1127.
    private static MethodHandle linkDprintfApply() {
        // A cell that is already filled is reused, so its handle or its stored error comes back
        // without a second lookup.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // findStatic needs the exact type, return type first and then each parameter. A
                // mismatch with the signature of fun_1127 becomes a stored NoSuchMethodError.
                linked = Linkage.keep(
                        0/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "fun_1127",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into a LinkageError and stored, so get() below
                // throws it.
                linked = Linkage.keep(
                        0/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                // A LinkageError raised by the lookup itself is stored unchanged.
                linked = Linkage.keep(
                        0/*index*/,
                        null,
                        error);
            }
        }
        // Throws the stored error, if there is one, which makes the static initialization of Log
        // fail.
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of fun_1145.
    private static MethodHandle linkEventApply() {
        // Same pattern in cell 1. The type lists three Value parameters: the two arguments of
        // fun_1145 and its closure.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        1/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "fun_1145",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class,
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        1/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        1/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of fun_1117.
    private static MethodHandle linkDefaultDisplay() {
        // Cell 2; the single parameter is the argument the lazy thunk is called with.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        2/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "fun_1117",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        2/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        2/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of ___1087.
    private static MethodHandle linkForceDisplay() {
        // Cell 3, for the method that resolves a display reference.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        3/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "___1087",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        3/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        3/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of init_1090.
    private static MethodHandle linkInit() {
        // Cell 4; it must stay different from every other link method's index, or two handles
        // would share one cached result.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        4/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "init_1090",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        4/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        4/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of raw_dprintf_1093.
    private static MethodHandle linkRawDprintf() {
        // Cell 5, with one parameter: the level.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        5/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "raw_dprintf_1093",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        5/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        5/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of dprintf_1095.
    private static MethodHandle linkDprintf() {
        // Cell 6, with two parameters: the level and the format.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        6/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "dprintf_1095",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        6/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        6/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of eprintf_1098.
    private static MethodHandle linkEprintf() {
        // Cell 7; eprintf_1098 takes only the format.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        7/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "eprintf_1098",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        7/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        7/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of update_1100.
    private static MethodHandle linkUpdate() {
        // Cell 8, for the update entry point.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        8/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "update_1100",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        8/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        8/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of event_1101.
    private static MethodHandle linkEvent() {
        // Cell 9; the handle takes the two event arguments, while fun_1145 in cell 1 takes the
        // remaining two plus the closure.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        9/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "event_1101",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        9/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        9/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of display_1104.
    private static MethodHandle linkDisplay() {
        // Cell 10, for the display entry point.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        10/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "display_1104",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        10/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        10/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of finish_1106.
    private static MethodHandle linkFinish() {
        // Cell 11, with two parameters for finish_1106.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        11/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "finish_1106",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        11/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        11/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves and caches the handle of mode_1080.
    private static MethodHandle linkMode() {
        // Cell 12, the last index the 13-cell array can hold.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(
                        12/*index*/,
                        lookup.findStatic(
                                Log.class,
                                "mode_1080",
                                MethodType.methodType(
                                        Value.class,
                                        Value.class)),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                        12/*index*/,
                        null,
                        Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(
                        12/*index*/,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * One cached lookup result: value is used when error is null, and otherwise get() throws
     * error.
     */
    private static final class Linkage {

        final Object value;
        final LinkageError error;
        /**
         * Shared by every link method, one cell per handle field of Log. A cell is null until
         * keep() fills it and never changes after that.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // boot-strap method
        @SuppressWarnings("unused")
        static Object site(final MethodHandle boot, final Object... arguments) throws Error {
            // Accepts the result of boot only if it is a CallSite whose target type equals
            // arguments[2]. Errors leave unchanged; any other Throwable, including the
            // ClassCastException and WrongMethodTypeException thrown here, is wrapped in
            // BootstrapMethodError.
            Object made = null;
            try {
                made = boot.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] must hold the expected MethodType; any other object fails equals
                // and leads to WrongMethodTypeException.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (final Error e0) {
                throw e0;
            } catch (final Throwable e1) {
                throw new BootstrapMethodError(e1);
            }
            return made;
        }

        // boot-strap method
        @SuppressWarnings("unused")
        static Object constant(final MethodHandle boot, final Object... arguments) throws Error {
            Object made = null;
            try {
                // boot must take at least two parameters with a Lookup first. Its result then goes
                // through an identity handle for the Class in arguments[2], whose invoke converts
                // the result to that type or rejects it.
                if (((boot.type().parameterCount() < 2)
                        || (boot.type().parameterType(0) != MethodHandles.Lookup.class))) {
                    throw new BootstrapMethodError();
                }
                made = boot.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
            } catch (final Error e0) {
                throw e0;
            } catch (final Throwable e1) {
                throw new BootstrapMethodError(e1);
            }
        }

        /**
         * compareAndSet fills only an empty cell, so when threads race the first stored result
         * wins. Each caller gets back the cell's content, which may be another caller's result.
         */
        static Linkage keep(
                final int index,
                final Object value,
                final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Returns value only when no error was stored; otherwise it throws the same LinkageError
         * instance on every call.
         */
        Object get() {
            if (error == null) {
                return value;
            }
            throw error;
        }

        /**
         * Rethrows e with its own type, and the return type lets a call be written after throw.
         */
        static <X extends Throwable> RuntimeException pass(X e) throws X {
            throw e;
        }

        // java.lang.ReflectiveOperationException -> java.lang.LinkageError
        private static LinkageError failure(final ReflectiveOperationException child) {
            // A cause that is already a LinkageError is returned unchanged. Otherwise
            // IncompatibleClassChangeError is the default and is replaced by the matching error
            // for IllegalAccessException, NoSuchMethodException or NoSuchFieldException; for
            // example, a NoSuchMethodException without a cause becomes a NoSuchMethodError caused
            // by that exception.
            LinkageError error = null;
            if (child.getCause() instanceof LinkageError) {
                return (LinkageError) child.getCause();
            }
            error = new IncompatibleClassChangeError(child.getMessage());
            if (child instanceof IllegalAccessException) {
                error = new IllegalAccessError(child.getMessage());
            }
            if (child instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(child.getMessage());
            }
            if (child instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(child.getMessage());
            }
            // The cause is set to the underlying cause when there is one and to the exception
            // itself otherwise, so the first failure stays reachable from the error.
            error.initCause(child.getCause() == null ? child : child.getCause());
            return error;
        }
    }

}
