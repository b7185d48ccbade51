package com.mc.codegen;

import com.mc.common.ParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with variable references, parsed once and evaluated against a table of values.
 * 
 * <ul>
 * <li><code>$(name)</code> stands for the value of the variable <code>name</code>. The value is
 * itself evaluated the same way, so a value may refer to other variables.</li>
 * <li><code>$$</code> stands for a single <code>$</code>.</li>
 * <li>Any other <code>$</code> stands for itself.</li>
 * </ul>
 */
public class CompoundString {

	/** How deep values may refer to other values before the references are taken to be a loop */
	public static final int MAX_DEPTH = 32;

	/** The parts of the text: a String is literal text, a Variable a reference */
	private final List<Object> parts = new ArrayList<Object>();

	private static final class Variable {
		final String name;

		Variable(String name) {
			this.name = name;
		}
	}

	/**
	 * @throws ParserException if a reference isn't closed or names nothing
	 */
	public CompoundString(String text) throws ParserException {
		StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
			if (c == '$' && next == '$') {
				literal.append('$');
				i += 2;
			} else if (c == '$' && next == '(') {
				int end = text.indexOf(')', i + 2);
				if (end < 0)
					throw new ParserException("Variable reference not closed: " + text.substring(i));
				String name = text.substring(i + 2, end).trim();
				if (name.length() == 0)
					throw new ParserException("Variable reference without a name at position " + i);
				if (literal.length() > 0) {
					parts.add(literal.toString());
					literal.setLength(0);
				}
				parts.add(new Variable(name));
				i = end + 1;
			} else {
				literal.append(c);
				i++;
			}
		}
		if (literal.length() > 0)
			parts.add(literal.toString());
	}

	/**
	 * @param variables the values of the variables
	 * @param depth how deep this text stands in the chain of values referring to values (0 for a text
	 *        of its own)
	 * @return the text with every reference replaced by its evaluated value
	 * @throws ParserException if a variable has no value or values refer to each other in a loop
	 */
	public String evaluate(Map<String, String> variables, int depth) throws ParserException {
		if (depth > MAX_DEPTH)
			throw new ParserException("Variables refer to each other in a loop");
		StringBuilder result = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof String) {
				result.append((String) part);
				continue;
			}
			String name = ((Variable) part).name;
			String value = variables.get(name);
			if (value == null)
				throw new ParserException("Variable not found: " + name);
			result.append(value.indexOf('$') < 0 ? value : new CompoundString(value).evaluate(variables, depth + 1));
		}
		return result.toString();
	}
}
