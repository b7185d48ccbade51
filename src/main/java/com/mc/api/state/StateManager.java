package com.mc.api.state;

import com.mc.api.common.JavaObjectManagerBase;
import com.mc.api.device.Device;
import com.mc.api.state.exception.NoSuchStateException;
import com.mc.common.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This is a JavaObjectManager whose instances only contain
 * <code>com.mc.api.state.State</code> objects.
 */
public final class StateManager extends JavaObjectManagerBase<State, NoSuchStateException> {
	/**
	 * There should ever be only one existing instance of this class.  This
	 * method will return that instance.
	 * 
	 * @return the factory
	 */
	static synchronized StateManager factory() {
		// A null here means no StateManager is registered yet, so a new one is built; a non-null
		// result is always returned as is.
		StateManager manager = instance(StateManager.class);
		
		if (manager != null) {
			return manager;
		}
		
		return new StateManager();
	}
	
	/**
	 * Private since this is a singleton.  See {@link #factory()} above.
	 */
	private StateManager() {
	}
	
	/**
	 * @param path the path of the state to retrieve
	 * @return the state found
	 * @throws NoSuchStateException if the state is not found
	 */
	@Override
	public final State factory(String path) throws NoSuchStateException {
		State state = null;
		
		try {
			state = super.factory(path);
		}
		catch (ClassCastException ignored) {
			// an object of another type under this path counts as not found
		}
		
		// A missing path and an object of another type both end here, so callers only ever see
		// NoSuchStateException.
		if (state == null) {
			throw new NoSuchStateException("State " + path + " not found");
		}
		
		return state;
	}

	/**
	 * For states, untracking is delegated to the state's own
	 * untrackInternal() method.
	 */
	@Override
	protected final boolean untrack(State state) {
		return state.untrackInternal();
	}
	
	/**
	 * Removes the state from every known device first, then from the manager itself; the result
	 * reflects only that last step.
	 */
	final boolean untrack(StateBase state) {
		String guid = state.getName();
		
		for (Device device : Device.getAll()) {
			untrack(guid, device, (State) state);
		}
		
		return super.untrack(guid, (State) state);
	}

	/**
	 * Attempts to locate the constructor taking a <code>Device</code> for the
	 * specified <code>StateDetector</code> implementation class and create an
	 * instance.
	 * 
	 * @param impl the specified state detector implementation class
	 * @param device the device
	 * @return the newly created state detector, or null if it could not be created
	 */
	public StateDetector get(Class<? extends StateDetector> impl, Device device) {
		try {
			// getConstructor finds only public constructors, so impl needs a public constructor
			// taking exactly one Device.
			Constructor<? extends StateDetector> c = impl.getConstructor(new Class [] { Device.class });
			c.setAccessible(true);
			StateDetector detector = c.newInstance(device);
			return detector;
		}
		catch (SecurityException se) {
			Log.error(se);
		}
		catch (NoSuchMethodException e) {
			Log.error(e);
		}
		catch (IllegalArgumentException e) {
			Log.error(e);
		}
		catch (InstantiationException e) {
			Log.error(e);
		}
		catch (IllegalAccessException e) {
			Log.error(e);
		}
		catch (InvocationTargetException e) {
			Log.error(e);
		}
		
		// Reached only when a reflective step above failed and was logged; callers must check for
		// null.
		return null;
	}

}
