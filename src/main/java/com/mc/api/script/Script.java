package com.mc.api.script;

import com.mc.api.action.Action;
import com.mc.api.action.helper.ActionHelper;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.state.exception.StateNotFoundException;

/**
 * Extend this class to define a test script.
 * 
 */
public abstract class Script extends ScriptBase {

	/**
	 * Do nothing
	 * 
	 */
	protected Script() {

	}

	/**
	 * Creates a script for the given primary device.
	 * 
	 * @param device
	 *            The primary device that will be used by this script.
	 */
	protected Script(Device device) {
		super(device);
	}

	@Override
	final ScriptReturn execute(final ScriptContext context)
			throws ScriptFailureException, InterruptedException,
			DeviceExecutionException {
		// Bridges the base class's hook to the subclass hook, passing the context's primary device
		// as a separate argument.
		return execute(context.getPrimaryDevice(), context);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected StackTraceElement[] processStackTrace(
			final StackTraceElement[] stackTrace) {
		return super.processStackTrace(stackTrace);
	}

	/**
	 * Calls the execute() method of this script with the given device.
	 * 
	 * @param device
	 *            The device to execute
	 * @return {@link ScriptResult}
	 * @throws ScriptFailureException
	 *             If an error occurrs running the script.
	 */
	public final ScriptResult 
	  execute(final Device device) throws ScriptFailureException {
		
	  // The device is stored in the context before execute() runs, so waitForState and
	  // executeAction in this run use this device.
	  context.get().setPrimaryDevice(device);
	  return execute();
	}

	/**
	 * Wait for the primary device to match the given state. A state is
	 * defined as a set of fields (state elements) that identifies a distinct
	 * device state.
	 * 
	 * @param state
	 *            The state to wait for
	 * @return The state
	 * @throws InterruptedException
	 *             If the script thread is interrupted.
	 * @throws DeviceExecutionException
	 *             If there is an error executing.
	 * @throws AsynchronousUserException
	 *             If another thread experiences an error.
	 */
	protected final <T extends com.mc.api.state.State> T waitForState(T state)
			throws InterruptedException, AsynchronousUserException,
			DeviceExecutionException {
		// Always waits on the primary device of the current context, never on any other device the
		// script may use.
		return context.get().getPrimaryDevice().waitFor(state);
	}

	/**
	 * Wait for the primary device to match the given state, with a specified
	 * timeout. A state is defined as a set of fields (state elements) that
	 * identifies a distinct device state.
	 * 
	 * @param state
	 *            The state to wait for.
	 * @param timeout
	 *            The timeout for this wait.
	 * @param si
	 *            Stop Informer to interrupt the thread.
	 * @return The state of the device.
	 * @throws InterruptedException
	 *             If the script thread is interrupted.
	 * @throws AsynchronousUserException
	 *             If another thread experiences an error.
	 * @throws StateNotFoundException
	 *             If the state is not found.
	 * @throws DeviceExecutionException
	 *             If there is an error executing.
	 */
	protected final <T extends com.mc.api.state.State> T waitForState(T state, long timeout,
			StopInformer si) throws InterruptedException,
			AsynchronousUserException, StateNotFoundException,
			DeviceExecutionException {
		// Same as the single-argument form, but the timeout and stop informer are passed through
		// to the device unchanged.
		return context.get().getPrimaryDevice().waitFor(state, timeout, si);
	}

	/**
	 * Runs the action on the primary device with no helper; use the two-argument form to supply
	 * one.
	 */
	protected final ScriptResult executeAction(Action action)
			throws ScriptFailureException {
		return context.get().getPrimaryDevice()
				.execute(action);
	}

	protected final ScriptResult executeAction(Action action,
			ActionHelper helper) throws InterruptedException,
			ScriptFailureException {

		return context.get().getPrimaryDevice()
				.execute(action, helper);
	}

	/**
	 * Static entry point so callers can flush without a script instance; all work is done in
	 * ScriptBase.
	 */
	public static void flushContext() {
		ScriptBase.flushContext();
	}

	/**
	 * This method is what should be overridden by extending classes.
	 * 
	 * Run this script.
	 * 
	 * @param primaryDevice
	 *            The primary device to run.
	 * @param context
	 *            The current context of the script to run.
	 * @return A {@link ScriptReturn} object with the return state of the
	 *         script.
	 * @throws ScriptFailureException
	 *             If the script fails.
	 * @throws InterruptedException
	 *             If the thread is interrupted.
	 * @throws DeviceExecutionException
	 *             If there is an error executing the script.
	 */
	protected abstract ScriptReturn execute(Device primaryDevice,
			IScriptContext context) throws ScriptFailureException,
			InterruptedException, DeviceExecutionException;
}
