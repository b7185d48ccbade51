package com.mc.api.common;

/**
 * <B>Description:</B><br>
 *   Interface for API xml objects.
 * <p>
 */
public interface IScriptingXMLObjectBase extends IScriptingObjectBase, IXMLObjectBase {

}
