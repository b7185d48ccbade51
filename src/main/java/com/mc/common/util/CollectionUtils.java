package com.mc.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works on collections that other threads change, holding the collection's lock: copies are taken
 * whole, so that callers can iterate them freely.
 */
public class CollectionUtils {

	public static <T> void addSyncronous(Collection<T> collection, T element) {
		synchronized (collection) {
			collection.add(element);
		}
	}

	public static <T> void removeSyncronous(Collection<T> collection, T element) {
		synchronized (collection) {
			collection.remove(element);
		}
	}

	public static <T> List<T> copySyncronous(List<T> list) {
		synchronized (list) {
			return new ArrayList<T>(list);
		}
	}

	public static <T> Set<T> copySyncronous(Set<T> set) {
		synchronized (set) {
			return new LinkedHashSet<T>(set);
		}
	}

	public static <T> Collection<T> copySyncronous(Collection<T> collection) {
		synchronized (collection) {
			return new ArrayList<T>(collection);
		}
	}

	public static <K, V> Map<K, V> copySyncronous(Map<K, V> map) {
		synchronized (map) {
			return new LinkedHashMap<K, V>(map);
		}
	}

	/**
	 * @return the value all elements share, or null if they differ or there are none
	 */
	public static <T> T getCommonValue(Collection<T> values) {
		T common = null;
		for (T value : values) {
			if (value == null || (common != null && !common.equals(value)))
				return null;
			common = value;
		}
		return common;
	}
}
