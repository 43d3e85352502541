/*
 * Checks the tag-set operations in Tags' global block, building OCaml lists from Java strings with
 * Main.list_1702 and comparing sets as text through slot 25. Slot 25 prints onto a StringBuilder
 * held as a custom value. Slot 24 makes a set from a list, and slot 26 gives 1 when all of the
 * second set's tags are in the first. Slot 27 holds add and remove plus variants that take an
 * option.
 */
package ocaml.tools.ocamlbuild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.values.Value;

class TagsTest {
	static Value tags;

	/**
	 * Static, so Tags.entry runs once and all tests share its global block.
	 */
	@BeforeAll
	static void entries() throws Exception {
		Tags.entry();
		tags = Tags.GLOBALS;
	}

	static String print(Value set) throws Exception {
		StringBuilder out = new StringBuilder();
		NativeApply.apply(tags.get(25), Value.createCustom(out), set);
		return out.toString();
	}

	@Test
	void ofListPrintsSortedWithoutDuplicates() throws Exception {
		assertEquals("a, b", print(NativeApply.apply(tags.get(24), Main.list_1702("b", "a", "b"))));
		assertEquals("", print(NativeApply.apply(tags.get(24), Value.ZERO)));
	}

	@Test
	void doesMatchWhenEveryWantedTagIsThere() throws Exception {
		Value set = NativeApply.apply(tags.get(24), Main.list_1702("ocaml", "compile", "debug"));
		assertEquals(1, NativeApply.apply(tags.get(26), set, Tags.of_list_1144(Main.list_1702("debug", "ocaml"))).asLong());
		assertEquals(0, NativeApply.apply(tags.get(26), set, Tags.of_list_1144(Main.list_1702("debug", "link"))).asLong());
	}

	@Test
	void addRemoveAndOptionalOnes() throws Exception {
		Value ops = tags.get(27);
		Value set = Tags.of_list_1144(Main.list_1702("a"));
		Value c = Value.createString("c");
		// set stays {a} through every call because each operation returns a new set; None makes
		// the option variants return it unchanged.
		assertEquals("a, c", print(NativeApply.apply(ops.get0(), set, c)));
		assertEquals("", print(NativeApply.apply(ops.get1(), set, Value.createString("a"))));
		assertEquals("a, c", print(NativeApply.apply(ops.get2(), set, Value.createBlock(0, c))));
		assertEquals("a", print(NativeApply.apply(ops.get2(), set, Value.ZERO)));
		assertEquals("", print(NativeApply.apply(ops.get(3), set, Value.createBlock(0, Value.createString("a")))));
		assertEquals("a", print(NativeApply.apply(ops.get(3), set, Value.ZERO)));
	}
}
