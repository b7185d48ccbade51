package com.mc.api.common;

import com.mc.api.project.Project;

/**
 * <B>Description:</B><br>
 *   Interface for API objects.
 * <p>
 */
public interface IScriptingObjectBase extends IObjectBase {
	
	// Public Methods
	public Project getProject();
	/**
	 * Same signature as IXMLObjectBase.getName, so IScriptingXMLObjectBase implementations supply
	 * one method.
	 */
	public String  getName();
	public String  getID();
	
}
