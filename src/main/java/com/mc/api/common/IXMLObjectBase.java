package com.mc.api.common;

/**
 * <B>Description:</B><br>
 *   Interface for API xml objects.
 * <p>
 */
public interface IXMLObjectBase extends IObjectBase {

	// Public Methods
	public String getName();
	/**
	 * IScriptingXMLObjectBase combines this interface with IScriptingObjectBase, whose getName
	 * shares this interface's signature.
	 */
	public String getPath();
	
}
