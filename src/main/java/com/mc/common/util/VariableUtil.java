package com.mc.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mc.common.Stringtable;

/**
 * Finds, renames and substitutes the script variables a text refers to.
 * 
 * A text refers to a variable by its name between percent signs (%name%), or is itself the bare name
 * of a variable (a field that names the variable a step writes to).
 */
public class VariableUtil {

	private static final char MARK = '%';

	private String text;

	public VariableUtil(String text) {
		this.text = text;
	}

	private static String reference(String name) {
		return MARK + name + MARK;
	}

	/**
	 * @return whether the text is the name of the variable or refers to it
	 */
	public boolean contains(String variable) {
		if (text == null || variable == null || variable.length() == 0)
			return false;
		return text.equals(variable) || text.contains(reference(variable));
	}

	/**
	 * Gives the variable a new name in the text: a bare name is replaced, and so is every reference.
	 * 
	 * @return the text with the variable renamed
	 */
	public String rename(String variable, String newName) {
		if (contains(variable)) {
			if (text.equals(variable))
				text = newName;
			else
				text = text.replace(reference(variable), reference(newName));
		}
		return text;
	}

	/**
	 * @return the text with each reference to a variable of the table replaced by its value; references
	 *         to other names are left as they are, and values are not substituted again
	 */
	public String replaceVariables(Map<String, String> variables) {
		if (text == null || variables == null)
			return text;
		StringBuilder result = new StringBuilder(text.length());
		int from = 0;
		while (from < text.length()) {
			int start = text.indexOf(MARK, from);
			int end = start < 0 ? -1 : text.indexOf(MARK, start + 1);
			if (end < 0) {
				result.append(text, from, text.length());
				break;
			}
			String value = variables.get(text.substring(start + 1, end));
			if (value != null) {
				result.append(text, from, start).append(value);
				from = end + 1;
			} else {
				// the closing mark may open the next reference
				result.append(text, from, end);
				from = end;
			}
		}
		return result.toString();
	}

	public String replaceVariables(Stringtable variables) {
		if (variables == null)
			return text;
		Map<String, String> map = new HashMap<String, String>();
		for (String key : variables.keys())
			map.put(key, variables.get(key));
		return replaceVariables(map);
	}
}
