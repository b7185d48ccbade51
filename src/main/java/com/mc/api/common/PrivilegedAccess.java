/*
 * Pairs a wrapper that exposes its wrapped object with accessors that request and receive
 * privileged access.
 */
package com.mc.api.common;

public interface PrivilegedAccess<T>{

	void requestPrivilegedAccess(PrivilegedAccessor<T> accessor);
	
	T getWrappedObject();
	
	public interface PrivilegedAccessor<T>{
	
		void grantPrivilegedAccess(PrivilegedAccess<T> accessor);
		
	}
}
