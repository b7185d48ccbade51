package com.mc.api.device.helper;

/**
 * How the keys of a key string are entered: as letters or as digits. {@link #toString()} gives the
 * name the device server knows the mode by.
 */
public enum KeyMode {
	ALPHA("Alpha"), NUMERIC("Numeric");

	private final String name;

	private KeyMode(String name) {
		this.name = name;
	}

	/**
	 * @return the mode of that name (case ignored), ALPHA for null or an unknown name
	 */
	public static KeyMode fromString(String name) {
		if (name != null) {
			for (KeyMode mode : values()) {
				if (mode.name.equalsIgnoreCase(name.trim()))
					return mode;
			}
		}
		return ALPHA;
	}

	@Override
	public String toString() {
		return name;
	}
}
