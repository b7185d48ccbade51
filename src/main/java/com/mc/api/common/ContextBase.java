/*
 * Keeps string variables in one private HashMap and exposes them through the Map interface. Each
 * operation runs while holding that map's monitor, so calls from different threads do not
 * interleave. Most operations also write a trace line through Log. entrySet, keySet and values
 * return copies made under the lock, so callers can iterate without holding it. All the Map
 * methods are final, so subclasses cannot change this locking.
 */
package com.mc.api.common;

import com.mc.common.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ContextBase implements Map<String, String>, IObjectBase {
	
	/** 
	 **
	 ** @return	The current values of all of the current variables
	 **/
	public String toString() {
		// Produces "[ key=value; ... ]". For example, a single entry a=1 gives "[ a=1; ]", and an
		// empty map gives "[ ]".
		StringBuffer sb = new StringBuffer("[ ");

		synchronized (variables) {
			Iterator<String> it;
	
			for (it = variables.keySet().iterator(); it.hasNext(); ) {
				String key = it.next();
				sb.append(key + "=" + variables.get(key) + "; ");
			}
		}
		
		sb.append("]");
		
		return sb.toString();
	}
	
	public final void clear() { 
		synchronized (variables) {
			Log.trace(getClass(), "Variable", "clear all");
			variables.clear(); 
		}
	}
	
	/**
	 * String overload of the Object version further down; both do the same lookup and trace.
	 */
	public final boolean containsKey		(String key) {
		boolean	cont;
		
		synchronized (variables) {
			cont = variables.containsKey(key);
			Log.trace(getClass(), "Variable", (cont ? "contains" : "doesn't have") + " key " + key );
		}
		
		return cont;
	}

	@Override
	public final boolean containsValue	(Object value) { 
		boolean	cont;
		
		synchronized (variables) {
			cont = variables.containsValue(value);
			Log.trace(getClass(), "Variable", (cont ? "contains" : "doesn't have") + " value " + value );
		}
		return cont;
	}
	
	@Override
	public final Set<Entry<String, String>> entrySet() {
		Set<Entry<String, String>> set;
		
		synchronized (variables) {
			// Building this message calls toString, which locks the same monitor again; Java
			// monitors are reentrant, so this thread does not block itself.
			Log.trace(getClass(), "Variable", " entrySet: " + this);
			// The copy is taken while the lock is held, so later puts or removes do not show up in
			// the returned set.
			set = new HashSet<Entry<String, String>>(variables.entrySet());
		}
		
		return set;
	}

	public final String get(String key) {
		String	val;
		
		synchronized (variables) {
			val = variables.get(key);
			Log.trace(getClass(), "Variable", "get " + key + " value:" + val);
		}
		return val;
	}

	@Override
	public final boolean isEmpty() {
		boolean	empty;
		
		synchronized (variables) {
			empty = variables.isEmpty();;
		}
		
		return empty;
	}

	@Override
	public final Set<String> keySet() {
		Set<String>	set;
		
		synchronized (variables) {
			Log.trace(getClass(), "Variable", " keySet: " + this);
			set = new HashSet<String>(variables.keySet());
		}
		return set;
	}

	/**
	 * Returns the previous value, or null when the key was absent.
	 */
	public final String put(String key, String value) {
		String	s;;
		
		synchronized (variables) {
			Log.trace(getClass(), "Variable", "put " + key + " value:" + value);
			s = variables.put(key, value);
		}
		
		return s;
	}

	@Override
	public final void putAll(Map<? extends String, ? extends String> map) {
		synchronized (variables) {
			variables.putAll(map);
			// The trace runs after the merge, so the logged set already includes the new entries.
			Log.trace(getClass(), "Variable", "putAll, new set: " + this);
		}
	}

	public final String remove(String key) {
		String	s;
		
		synchronized (variables) {
			Log.trace(getClass(), "Variable", "remove " + key);
			s = variables.remove(key);
		}
		
		return s;
	}

	@Override
	public final int size() {
		int	size;
		
		synchronized (variables) {
			size = variables.size();
		}
		
		return size;
	}

	@Override
	public final Collection<String> values() {
		Collection<String>	col;
		
		synchronized (variables) {
			Log.trace(getClass(), "Variable", "variables " + this);
			// Values are copied into a list rather than a set, so duplicate values are kept.
			col = new ArrayList<String>(variables.values());
		}
		
		return col;
	}

	@Override
	public final boolean containsKey(Object key) {
		boolean	cont;
		
		synchronized (variables) {
			cont = variables.containsKey(key);
			Log.trace(getClass(), "Variable", (cont ? "contains" : "doesn't have") + " key " + key );
		}
		
		return cont;
	}

	@Override
	public final String get(Object key) {
		String	val;
		
		synchronized (variables) {
			val = variables.get(key);
			Log.trace(getClass(), "Variable", "get " + key + " value:" + val);
		}
		
		return val;
	}

	@Override
	public final String remove(Object key) {
		String	s;
		
		synchronized (variables) {
			Log.trace(getClass(), "Variable", "remove " + key);
			s = variables.remove(key);
		}
		return s;
	}
	
	/**
	 * Holds the data and also serves as the only lock for every method. It is final, so the
	 * monitor object never changes. The HashMap starts with capacity zero and grows on the first
	 * put.
	 */
	private final Map<String, String>	variables = new HashMap<String, String>(0);
}
