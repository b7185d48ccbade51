package com.mc.api.common;

import com.mc.api.script.ScriptParameter;

import java.util.Collection;

/**
 * <B>Description:</B><br> 
 *   Interface for API objects.
 * <p>
 */
public interface IScriptingJavaObjectBase extends IScriptingObjectBase, IJavaObjectBase { 
	
	// Public Methods
	public Collection<ScriptParameter<?>> getExpectedParameters();
	
}
