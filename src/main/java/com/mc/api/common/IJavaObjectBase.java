package com.mc.api.common;

/**
 * <B>Description:</B><br>
 *   Interface for API java objects.
 * <p>
 */
public interface IJavaObjectBase extends IObjectBase {

}
