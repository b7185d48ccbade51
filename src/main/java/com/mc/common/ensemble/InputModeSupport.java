package com.mc.common.ensemble;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a key string into the keys to press in an input mode. A name in brackets is one key
 * ("[Down]", "[Power]", "[Touch(10,20)]"); any other character is a key of its own. In the Numeric
 * mode a letter is the keypad digit it stands on ("a" is "2").
 */
public class InputModeSupport {

	/** The input mode in which each character is its own key */
	public static final String MODE_ALPHA = "Alpha";
	/** The input mode in which letters are typed on the keypad digits */
	public static final String MODE_NUMERIC = "Numeric";

	private static final String[] KEYPAD = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

	/**
	 * How the keys of a key string are pressed
	 */
	public static class KeyPressSettings {
		private String inputMode = MODE_ALPHA;
		private int holdTime;
		private int delayTime;

		public void setInputMode(String inputMode) {
			this.inputMode = inputMode;
		}

		/**
		 * @param holdTime
		 *            how long each key is held down, in milliseconds
		 */
		public void setHoldTime(int holdTime) {
			this.holdTime = holdTime;
		}

		/**
		 * @param delayTime
		 *            the pause after each key, in milliseconds
		 */
		public void setDelayTime(int delayTime) {
			this.delayTime = delayTime;
		}

		String getInputMode() {
			return inputMode;
		}

		int getHoldTime() {
			return holdTime;
		}

		int getDelayTime() {
			return delayTime;
		}
	}

	/**
	 * @return the key codes of the key string, in order
	 */
	static List<String> toKeyCodes(String keys, String inputMode) {
		List<String> codes = new ArrayList<String>();
		if (keys == null)
			return codes;
		boolean numeric = MODE_NUMERIC.equalsIgnoreCase(inputMode);
		int i = 0;
		while (i < keys.length()) {
			char c = keys.charAt(i);
			int close = c == '[' ? keys.indexOf(']', i + 1) : -1;
			if (close > i + 1) {
				codes.add(keys.substring(i + 1, close).trim());
				i = close + 1;
				continue;
			}
			codes.add(numeric ? keypadKey(c) : String.valueOf(c));
			i++;
		}
		return codes;
	}

	private static String keypadKey(char c) {
		char lower = Character.toLowerCase(c);
		for (int digit = 0; digit < KEYPAD.length; digit++) {
			if (KEYPAD[digit].indexOf(lower) >= 0)
				return Integer.toString(digit + 2);
		}
		return String.valueOf(c);
	}
}
