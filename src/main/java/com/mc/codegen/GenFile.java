package com.mc.codegen;

import com.mc.common.DataNode;
import com.mc.common.ParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a file from a template (a <code>.gen</code> file) and a tree of data nodes.
 * 
 * The template is text, copied line by line, in which:
 * <ul>
 * <li><code>$(key)</code> stands for the value of <code>key</code>, looked up in the current node,
 * then in the nodes that enclose it, then in the extra variables. The value is expanded by the same
 * rules, so a literal <code>$</code> in a value is written <code>$$</code>. A key found nowhere is an
 * error.</li>
 * <li><code>$$</code> stands for a single <code>$</code>; any other <code>$</code> for itself.</li>
 * </ul>
 * A line holding only one of these directives (blanks around it allowed) is not copied but steers
 * the lines up to its matching <code>$end</code>:
 * <ul>
 * <li><code>$foreach(category)</code> repeats them once for each child of the current node of that
 * category, in order; inside, that child is the current node.</li>
 * <li><code>$if(key)</code> keeps them when <code>key</code> has a value that is neither empty nor
 * <code>false</code>; <code>$if(key=text)</code> when the value is exactly <code>text</code>. An
 * optional <code>$else</code> line starts the lines kept otherwise.</li>
 * </ul>
 * A line holding only <code>$include(file)</code> (no <code>$end</code>) writes the template of that
 * file name, found like the template itself in the same folder, for the current node; a template may
 * include itself for nested nodes.
 * The root node is the current node at the start. Output lines end with a line feed.
 */
public class GenFile {

	/** Where templates are found on the class path when the template file isn't there */
	public static final String TEMPLATE_RESOURCES = "/scriptgen/";

	private static final String FOREACH = "$foreach(";
	private static final String IF = "$if(";
	private static final String ELSE = "$else";
	private static final String END = "$end";
	private static final String INCLUDE = "$include(";

	/** A piece of a parsed template */
	private interface Part {
		void write(DataNode node, Map<String, String> scope, StringBuilder out) throws ParserException;
	}

	private static final class Line implements Part {
		final int number;
		final CompoundString text;

		Line(int number, CompoundString text) {
			this.number = number;
			this.text = text;
		}

		@Override
		public void write(DataNode node, Map<String, String> scope, StringBuilder out) throws ParserException {
			try {
				out.append(text.evaluate(scope, 0)).append('\n');
			} catch (ParserException e) {
				throw new ParserException("Line " + number + ": " + e.getMessage(), e);
			}
		}
	}

	private static final class ForEach implements Part {
		final String category;
		final List<Part> body = new ArrayList<Part>();

		ForEach(String category) {
			this.category = category;
		}

		@Override
		public void write(DataNode node, Map<String, String> scope, StringBuilder out) throws ParserException {
			for (DataNode child : node.findChildren(category)) {
				Map<String, String> childScope = new HashMap<String, String>(scope);
				childScope.putAll(child.getVariables());
				writeAll(body, child, childScope, out);
			}
		}
	}

	private static final class If implements Part {
		final String key;
		final String expected;
		final List<Part> then = new ArrayList<Part>();
		List<Part> otherwise;

		If(String condition) {
			int equals = condition.indexOf('=');
			key = (equals < 0 ? condition : condition.substring(0, equals)).trim();
			expected = equals < 0 ? null : condition.substring(equals + 1);
		}

		@Override
		public void write(DataNode node, Map<String, String> scope, StringBuilder out) throws ParserException {
			String value = scope.get(key);
			boolean holds = expected != null ? expected.equals(value)
					: value != null && value.length() > 0 && !"false".equalsIgnoreCase(value);
			if (holds)
				writeAll(then, node, scope, out);
			else if (otherwise != null)
				writeAll(otherwise, node, scope, out);
		}
	}

	private static final class Include implements Part {
		final File template;

		Include(File template) {
			this.template = template;
		}

		@Override
		public void write(DataNode node, Map<String, String> scope, StringBuilder out) throws ParserException {
			List<Part> parts = parse(template);
			try {
				writeAll(parts, node, scope, out);
			} catch (ParserException e) {
				throw new ParserException(template.getName() + ": " + e.getMessage(), e);
			}
		}
	}

	private static void writeAll(List<Part> parts, DataNode node, Map<String, String> scope, StringBuilder out)
			throws ParserException {
		for (Part part : parts)
			part.write(node, scope, out);
	}

	/**
	 * Generates the output file from the template and the data
	 * 
	 * @param data the root node of the data
	 * @param templateFile path of the template; where no file is there, the class path resource of
	 *        its file name in {@link #TEMPLATE_RESOURCES}
	 * @param outputFile path of the file to write (its folder is made if needed)
	 * @param variables extra values, found after those of the nodes; may be null
	 * @throws ParserException if the template can't be read or parsed, uses a value that isn't there,
	 *         or the output can't be written
	 */
	public static void generateAll(DataNode data, String templateFile, String outputFile, Map<String, String> variables)
			throws ParserException {
		List<Part> parts = parse(new File(templateFile));
		Map<String, String> scope = new HashMap<String, String>();
		if (variables != null)
			scope.putAll(variables);
		scope.putAll(data.getVariables());
		StringBuilder out = new StringBuilder();
		try {
			writeAll(parts, data, scope, out);
		} catch (ParserException e) {
			throw new ParserException(templateFile + ": " + e.getMessage(), e);
		}
		File file = new File(outputFile);
		try {
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ParserException("Unable to write " + outputFile, e);
		}
	}

	/**
	 * Reads and parses a template
	 */
	private static List<Part> parse(File source) throws ParserException {
		String template;
		// a template that isn't installed is read from the class path, folder TEMPLATE_RESOURCES
		try (InputStream in = source.isFile() ? new FileInputStream(source)
				: GenFile.class.getResourceAsStream(TEMPLATE_RESOURCES + source.getName())) {
			if (in == null)
				throw new IOException("not found");
			template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ParserException("Unable to read template " + source.getPath(), e);
		}
		try {
			return parse(template, source);
		} catch (ParserException e) {
			throw new ParserException(source.getPath() + ": " + e.getMessage(), e);
		}
	}

	private static List<Part> parse(String template, File source) throws ParserException {
		List<Part> root = new ArrayList<Part>();
		// open blocks: the part lists that lines go into, innermost last, with the directive that opened each
		List<List<Part>> blocks = new ArrayList<List<Part>>();
		List<Part> openers = new ArrayList<Part>();
		blocks.add(root);
		String[] lines = template.split("\n", -1);
		int count = template.endsWith("\n") ? lines.length - 1 : lines.length;
		for (int i = 0; i < count; i++) {
			int number = i + 1;
			String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
			String directive = line.trim();
			List<Part> current = blocks.get(blocks.size() - 1);
			if (directive.startsWith(FOREACH) && directive.endsWith(")")) {
				ForEach forEach = new ForEach(directive.substring(FOREACH.length(), directive.length() - 1).trim());
				current.add(forEach);
				openers.add(forEach);
				blocks.add(forEach.body);
			} else if (directive.startsWith(IF) && directive.endsWith(")")) {
				If condition = new If(directive.substring(IF.length(), directive.length() - 1));
				current.add(condition);
				openers.add(condition);
				blocks.add(condition.then);
			} else if (directive.startsWith(INCLUDE) && directive.endsWith(")")) {
				String name = directive.substring(INCLUDE.length(), directive.length() - 1).trim();
				current.add(new Include(new File(source.getAbsoluteFile().getParentFile(), name)));
			} else if (directive.equals(ELSE)) {
				Part opener = openers.isEmpty() ? null : openers.get(openers.size() - 1);
				if (!(opener instanceof If) || ((If) opener).otherwise != null)
					throw new ParserException("Line " + number + ": " + ELSE + " without " + IF);
				((If) opener).otherwise = new ArrayList<Part>();
				blocks.set(blocks.size() - 1, ((If) opener).otherwise);
			} else if (directive.equals(END)) {
				if (openers.isEmpty())
					throw new ParserException("Line " + number + ": " + END + " without " + FOREACH + " or " + IF);
				openers.remove(openers.size() - 1);
				blocks.remove(blocks.size() - 1);
			} else {
				try {
					current.add(new Line(number, new CompoundString(line)));
				} catch (ParserException e) {
					throw new ParserException("Line " + number + ": " + e.getMessage(), e);
				}
			}
		}
		if (!openers.isEmpty())
			throw new ParserException(openers.size() + " block(s) not closed with " + END);
		return root;
	}
}
