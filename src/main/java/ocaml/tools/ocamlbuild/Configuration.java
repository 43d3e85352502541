package ocaml.tools.ocamlbuild;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

/**
 * Runtime form of the configuration module: the tags that the _tags file of the folder the
 * program runs in gives to each file. The file is read once, on the first call.
 */
@CompiledModule
public final class Configuration implements OCamlJavaModule {
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	public static Value createConstants() {
		// Field 0 is the file's name, 1 the pattern that every file matches, and 2 the message of a
		// line with no ':', for String.format with the file, the line number and the line.
		return Value.createBlock(0, Value.createString("_tags"), Value.createString("true"), Value
				.createString("File \"%s\", line %d: a line reads PATTERN: TAGS, not \"%s\""));
	}

	/** Each line's pattern and tags, in file order; null until the file is read. */
	private static Map<Pattern, String[]> rules;

	private static Map<Pattern, String[]> rules() throws Fail.Exception {
		if (rules != null) {
			return rules;
		}
		Map<Pattern, String[]> read = new LinkedHashMap<>();
		Path file = Path.of(CONSTANTS.get0().asString());
		java.util.List<String> lines;
		try {
			lines = Files.exists(file) ? Files.readAllLines(file) : java.util.List.of();
		} catch (IOException e) {
			throw new Fail.Exception(Value.createString(e.toString()));
		}
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int colon = line.indexOf(':');
			if (colon < 0) {
				throw new Fail.Exception(Value.createString(String.format(CONSTANTS.get2().asString(),
						file, n + 1, line)));
			}
			String pattern = line.substring(0, colon).trim();
			read.put(Pattern.compile(pattern.equals(CONSTANTS.get1().asString()) ? ".*"
					: regex_1620(pattern.replaceAll("^<|>$", ""))), line.substring(colon + 1).trim()
					.split("\\s*,\\s*"));
		}
		return rules = read;
	}

	/** A glob as a regular expression: * is any part of one name, ** any folders. */
	private static String regex_1620(String glob) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			if (glob.startsWith("**/", i)) {
				regex.append("(.*/)?");
				i += 2;
			} else if (glob.startsWith("**", i)) {
				regex.append(".*");
				i++;
			} else if (glob.charAt(i) == '*') {
				regex.append("[^/]*");
			} else {
				regex.append(Pattern.quote(glob.substring(i, i + 1)));
			}
		}
		return regex.toString();
	}

	/** The tags of the lines whose pattern matches path; a -tag takes away what came before. */
	public static Value tags_of_filename_1643(Value path) throws Fail.Exception, Fatal.Exception {
		Value tags = Value.ZERO;
		for (Map.Entry<Pattern, String[]> rule : rules().entrySet()) {
			if (rule.getKey().matcher(path.asString()).matches()) {
				for (String tag : rule.getValue()) {
					tags = tag.startsWith("-") ? Tags.___1154(tags, Value.createString(tag.substring(1)))
							: tag.isEmpty() ? tags : Tags.___1151(tags, Value.createString(tag));
				}
			}
		}
		return tags;
	}

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		GLOBALS = AbstractNativeRunner.createGlobal("Ocamlbuild_pack__Configuration", 0L);
		return Value.ZERO;
	}
}
