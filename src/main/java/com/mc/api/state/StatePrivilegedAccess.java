package com.mc.api.state;

/**
 * Privileged access wrapper around a State.  Such instances are handed to
 * Devices and Actions that request access to the state's privileged methods.
 * 
 * @see StatePrivilegedAccessBase
 */
public final class StatePrivilegedAccess extends StatePrivilegedAccessBase<State> {
	
	/**
	 * Package-private so that only this package can create instances.
	 */
	StatePrivilegedAccess(State state) {
		// Only wraps the given state; all forwarding lives in the base class.
		super(state);
	}

}
