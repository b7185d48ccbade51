package com.mc.api.common;

/**
 * <B>Description:</B><br>
 *   Base interface for interpreter objects.
 * <p>
 */
public interface IObjectInterpreterBase {

}
