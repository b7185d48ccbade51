/*
 * Keeps a per-manager cache of named objects, keyed by a lower-cased name, optionally followed by
 * a device ID or a sorted fingerprint. Each manager registers itself with the global context on
 * construction, and again whenever a key is built. track adds an object only when its key is free,
 * get and untrack look up or remove by the same key form, and flush asks the subclass to release
 * each cached object before dropping it.
 */
package com.mc.api.common;

import com.mc.api.device.Device;
import com.mc.common.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("rawtypes")
public abstract class ObjectManagerBase<Obj extends IObjectBase,Ex extends Exception> {
	
	/**
	 * Looks up the registered manager of the given class in the global context.
	 */
	protected static <Mgr extends ObjectManagerBase<?,?>> Mgr instance(Class<Mgr> clazz){
		return GlobalContext.getGlobalContext().findManager(clazz);
	}
	
	/**
	 * Shared with subclasses in this package; every key stored here comes from one of the buildKey
	 * forms.
	 */
	final Map<String,Obj> nameCache = new ConcurrentHashMap<String,Obj>();

	
	protected ObjectManagerBase(){
		this.trackManager();
		
	}
	
	private void trackManager(){
		GlobalContext.getGlobalContext().trackManager(this);
	}
	
	public synchronized final boolean track(String name, Obj object) {
		String key = this.buildKey(name); 
		
		if(this.nameCache.containsKey(key)){
			return false;
		}
		
		this.nameCache.put(key, object);
			
		return true;
	}

	
	/**
	 * Privileged access is requested from the device before the duplicate check, so the request is
	 * made even when the object is not tracked.
	 */
	public synchronized final boolean track(String name, Device device, Obj object) {
		String k = this.buildKey(name, device);
		
		if(object instanceof PrivilegedAccess.PrivilegedAccessor)
			device.requestPrivilegedAccess((PrivilegedAccess.PrivilegedAccessor)object);
		
		if(this.nameCache.containsKey(k))
			return false;
		
		this.nameCache.put(k, object);
			
		return true;
	}
	
	public synchronized final Obj get(String name){
		return this.nameCache.get(this.buildKey(name));
	}
	
	public synchronized final Obj get(String name, Device device){
		return this.nameCache.get(this.buildKey(name, device));
	}
	
	public synchronized final Obj get(String name, Map<String,String> fingerPrint){
		return this.nameCache.get(this.buildKey(name, fingerPrint));
	}
	
	/**
	 * Returns a copy, so an object cached under several keys appears once, and later cache changes
	 * do not alter the result.
	 */
	public synchronized final Collection<Obj> getAll(){
		return new HashSet<Obj>(nameCache.values());
	}
	
	protected synchronized final boolean untrack(String name, Obj object){
		return this.nameCache.remove(this.buildKey(name)) != null;
	}
	
	protected synchronized final boolean untrack(String name, Device device, Obj object){
		return this.nameCache.remove(this.buildKey(name, device)) != null;
	}

	
	protected synchronized final boolean untrack(String name,  Map<String,String> fingerPrint, Obj object){
		return this.nameCache.remove(this.buildKey(name, fingerPrint)) != null;
	}
	
	
	final String buildKey(String name){
		this.trackManager();
		
		return name.toLowerCase();
	}
	
	final String buildKey(String name, Device device){
		return this.buildKey(name) + "$" + device.getID();
	}
	
	/**
	 * Name Foo with {b=2, a=1} gives foo$a=1;b=2, with the trailing semicolon removed. An empty
	 * fingerprint leaves foo$ unchanged, because its length equals the name length plus one.
	 */
	protected String buildKey(String name, Map<String,String> fingerPrint){
		List<String> sortedKeys = new ArrayList<String>(fingerPrint.keySet());
		Collections.sort(sortedKeys);
		
		StringBuffer keyBuf = new StringBuffer(this.buildKey(name) + "$");
		
		for(String key: sortedKeys)
			keyBuf.append(key + "=" + fingerPrint.get(key) + ";");
		
		if(keyBuf.length() > name.length() + 1)
			keyBuf.deleteCharAt(keyBuf.length() - 1);
		
		return keyBuf.toString();
	}

	abstract protected boolean untrack(Obj object);

	
	synchronized void flush(){
		// Iterates over a copy so entries can be removed inside the loop. A null value, or an
		// untrack that throws, still lets the entry be removed; only a false result keeps it.
		for(Map.Entry<String,Obj> entry: new HashSet<Map.Entry<String,Obj>>(this.nameCache.entrySet())){
			boolean canUntrack = true;
			
			Obj value = entry.getValue();
			
			if(value != null){
				try {
					canUntrack = this.untrack(value);
				} catch(Exception e) {
					Log.error(e);
				}
			}
			
			if(canUntrack)
				this.nameCache.remove(entry.getKey());
		}
	}
	
}
