package com.mc.api.common;

/**
 * Base class for API objects, with null-safe helpers for writing
 * {@link Object#equals(Object)} and {@link Object#hashCode()}.
 */
public abstract class ObjectBase implements IObjectBase {

	/**
	 * @return the hash code of the object, 0 for null
	 */
	protected static int hash(Object object) {
		return object == null ? 0 : object.hashCode();
	}

	/**
	 * @return whether both are null or equal
	 */
	protected static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
