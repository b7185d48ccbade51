package com.mc.api.common;

/**
 * <B>Description:</B><br>
 *   Base class for  objects that are backed by a java file.
 * <p>
 */
public abstract class JavaBackedObjectBase extends ObjectBase implements IJavaObjectBase {

}
