/*
 * Resolves a dotted class path to a single Java object, and returns early with an entry already
 * cached under that class path's key. The class is loaded through the thread's context class
 * loader, or Class.forName when there is none. The object is either read from a static field named
 * instance or made with a public no-argument constructor. Reflective failures are logged and yield
 * null instead of an exception.
 */
package com.mc.api.common;

import com.mc.api.util.NameUtils;
import com.mc.common.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class JavaObjectManagerBase<Obj extends IJavaObjectBase, Ex extends Exception> extends ObjectManagerBase<Obj, Ex> {

	protected JavaObjectManagerBase() {
	}
	
	/**
	 * A null path is treated as empty. Only a cache hit returns early, and an instance made here
	 * is returned without being put in the cache.
	 */
	protected synchronized Obj factory(String path) throws Ex {
		if(path == null)
			path = "";
		
		String objClass = JavaObjectManagerBase.getClassPath(path);
		String objName = JavaObjectManagerBase.getClassName(path);
		
		String key = this.buildKey(objClass);
		
		if(this.nameCache.containsKey(key))
			return this.nameCache.get(key);
		
		Obj instance = null;
		
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			
			Class<Obj> clazz = null;
			if(loader != null)
				clazz = (Class<Obj>)loader.loadClass(objClass);
			else
				clazz = (Class<Obj>)Class.forName(objClass);
			
			// Interpreter classes must expose the static instance field; if it is missing, the
			// failure is logged and null is returned.
			if(IObjectInterpreterBase.class.isAssignableFrom(clazz)){
				instance = (Obj)clazz.getField("instance").get(null);
			}
			else{
				// Other classes may expose the field; when it is absent or holds null, the
				// constructor path is taken.
				try{instance = (Obj)clazz.getField("instance").get(null);}
				catch(Exception e){}
				
				if(instance == null){
					Constructor<Obj> constructor = clazz.getConstructor();
					constructor.setAccessible(true);
					instance = constructor.newInstance();
				}
			}
		}
		catch (IllegalAccessException e) { Log.error(e); }
		catch (IllegalArgumentException e) { Log.error(e); }
		catch (SecurityException e) { Log.error(e); }
		catch (NoSuchFieldException e) { Log.error(e); }
		catch (InstantiationException e) { Log.error(e); }
		catch (NoSuchMethodException e) { Log.error(e); }
		catch (InvocationTargetException e) { Log.error(e); }
		catch (ClassNotFoundException e) { Log.error("Class " + objClass + " not found in context class loader"); }
		
		return instance;
	}
	
	@Override
	synchronized final void flush(){
		super.flush();
	}
	
	@Override
	abstract protected boolean untrack(Obj object);
	
	private static String getClassPath(String path){
		return NameUtils.toPackagePath(path);
	}
	
	private static String getClassName(String path){
		String className = JavaObjectManagerBase.getClassPath(path);
		
		// With no dot, lastIndexOf gives -1 and the whole path is kept; a.b.Foo gives Foo.
		return className.substring(className.lastIndexOf(".") + 1);
	}
	
}
