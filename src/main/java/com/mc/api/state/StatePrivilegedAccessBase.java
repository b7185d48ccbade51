/*
 * Wraps one State and exposes some of its non-public methods to callers outside this package. The
 * wrapper is handed out only to accessors that are Devices or Actions. A caller asks through
 * requestPrivilegedAccess, which calls the accessor's grantPrivilegedAccess with this wrapper. The
 * accessor then calls the public methods below, which pass their arguments on to the wrapped
 * state.
 */
package com.mc.api.state;

import com.mc.api.action.Action;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.StopInformer;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.script.commands.element.ElementHelper;

public class StatePrivilegedAccessBase<S extends State> implements PrivilegedAccess<S> {

	/**
	 * The state the public methods act on; it is assigned only in the constructor.
	 */
	private S state;
	
	/**
	 * Package-private so that only this package can create instances.
	 */
	StatePrivilegedAccessBase(S state) {
		this.state = state;
	}
	
	@Override
	public S getWrappedObject() {
		return state;
	}
	
	/**
	 * Access is only granted to Devices and Actions.
	 * 
	 * @see com.mc.api.common.PrivilegedAccess#
	 * 			requestPrivilegedAccess(
	 * 				com.mc.api.common.PrivilegedAccess.PrivilegedAccessor)
	 */
	@Override
	public void requestPrivilegedAccess(PrivilegedAccessor<S> accessor) {
		// Any other accessor is ignored without an exception, so it never receives a reference to
		// this wrapper.
		if (accessor instanceof Device || accessor instanceof Action) {
			accessor.grantPrivilegedAccess(this);
		}
	}
	
	//========================================================================
	// The methods below simply gain transparency to methods
	// in com.mc.api.state.State from packages outside this one.
	//========================================================================
	
	public final boolean getIsCurrentState(
			Device device,
			boolean registerInterest,
			boolean throwUserExceptions,
			boolean doPause) throws AsynchronousUserException, InterruptedException, DeviceExecutionException {
		// The three flags are passed through unchanged, so their meaning is decided by State, not
		// by this wrapper.
		return state.getIsCurrentState(device, registerInterest, throwUserExceptions, doPause);
	}

	public final void startWatching(Device device) throws DeviceExecutionException {
		state.startWatching(device);
	}
	
	public final void stopWatching(Device device) throws DeviceExecutionException {
		state.stopWatching(device);
	}
	
	public void clearState(Device device) {
	}
	
	@Override
	public final String toString() {
		// The result embeds the wrapped state's own toString, giving a string of the form
		// "PrivilegedStateAccess [<state>]".
		return "PrivilegedStateAccess [" + state + "]";
	}

	public State waitFor(
			Device device, long timeout, boolean doPause, StopInformer si) throws AsynchronousUserException,StateNotFoundException, InterruptedException, DeviceExecutionException  {
		return state.waitFor(device, timeout, si);
	}

	public ElementHelper getHelper(Device device, boolean suppressErrors) throws Exception {
		return state.getHelper(device, suppressErrors);
	}
	
}
