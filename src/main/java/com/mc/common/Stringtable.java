package com.mc.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of named string values that keeps the order in which the names were first put
 */
public class Stringtable {

	private final Map<String, String> table = new LinkedHashMap<String, String>();

	public synchronized String get(String key) {
		return table.get(key);
	}

	public synchronized void put(String key, String value) {
		put(key, value, true);
	}

	/**
	 * @param replace whether a value already held under that name is replaced
	 */
	public synchronized void put(String key, String value, boolean replace) {
		if (replace || !table.containsKey(key))
			table.put(key, value);
	}

	public void putInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	/**
	 * Puts every entry of another table into this one
	 */
	public void putStringtable(Stringtable other) {
		String[] keys = other.keys();
		for (String key : keys)
			put(key, other.get(key));
	}

	public synchronized String[] keys() {
		return table.keySet().toArray(new String[table.size()]);
	}

	public synchronized String[] values() {
		return table.values().toArray(new String[table.size()]);
	}

	public synchronized int size() {
		return table.size();
	}

	@Override
	public synchronized String toString() {
		return table.toString();
	}
}
