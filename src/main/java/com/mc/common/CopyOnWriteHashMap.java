/*
 * Reads go to the current table through a volatile field without locking, while put, remove and
 * clear are synchronized and publish a new table, so readers see a whole table.
 */
package com.mc.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose readers never lock: each change copies the map
 */
public class CopyOnWriteHashMap<K, V> extends AbstractMap<K, V> {

	private volatile Map<K, V> map = Collections.emptyMap();

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// The read-only view keeps entry iterators from changing the published table without
		// copying it.
		return Collections.unmodifiableMap(map).entrySet();
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<K, V>(map);
		V previous = copy.put(key, value);
		// The copy is changed fully before it is published, so a reader never sees a half-done
		// put; each change costs a full copy.
		map = copy;
		return previous;
	}

	@Override
	public synchronized V remove(Object key) {
		Map<K, V> copy = new HashMap<K, V>(map);
		V previous = copy.remove(key);
		map = copy;
		return previous;
	}

	@Override
	public synchronized void clear() {
		map = Collections.emptyMap();
	}
}
