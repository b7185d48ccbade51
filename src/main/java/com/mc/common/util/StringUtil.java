package com.mc.common.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Small string helpers
 */
public class StringUtil {

	/**
	 * @return whether the text is null, empty or only white space
	 */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * @return whether the text is a whole number: an optional minus sign and digits only
	 */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("-?\\d+");
	}

	/**
	 * @return the text with the characters a Java string literal can't hold escaped
	 */
	public static String escapeJava(String text) {
		return StringEscapeUtils.escapeJava(text);
	}

	/**
	 * @return the text with the escapes of a Java string literal resolved
	 */
	public static String unescapeJava(String text) {
		return StringEscapeUtils.unescapeJava(text);
	}

	/**
	 * Turns a constant or camel-case name into words: "TOTAL_RUN_TIME" and "totalRunTime" become
	 * "Total run time".
	 */
	public static String enumToSentence(String name) {
		if (name == null)
			return null;
		StringBuilder words = new StringBuilder();
		boolean upperCase = name.equals(name.toUpperCase());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '_' || c == ' ') {
				if (words.length() > 0 && words.charAt(words.length() - 1) != ' ')
					words.append(' ');
				continue;
			}
			if (!upperCase && Character.isUpperCase(c) && i > 0 && startsWord(name, i))
				words.append(' ');
			words.append(words.length() == 0 ? Character.toUpperCase(c) : Character.toLowerCase(c));
		}
		return words.toString().trim();
	}

	private static boolean startsWord(String name, int i) {
		char previous = name.charAt(i - 1);
		if (Character.isLowerCase(previous) || Character.isDigit(previous))
			return true;
		return Character.isUpperCase(previous) && i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
	}
}
