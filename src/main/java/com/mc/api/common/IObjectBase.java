package com.mc.api.common;

/**
 * <B>Description:</B><br>
 *   Base interface for API objects.
 * <p>
 */
public interface IObjectBase {

}
